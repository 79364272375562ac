/*
 * Maps key-down presses on the meter screen to state changes. Letter keys toggle the boolean
 * state, the connection dialog or the overlay, or switch to spectro. Escape closes one open
 * element, and Space runs the primary action. The handler is a function object that takes an
 * untyped argument and casts it to KeyEvent. Returning true marks the key as consumed, while false
 * lets it pass on.
 */
package com.bravirix.meter

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

private class MeterEventHandler(
    private val state: MutableState<Boolean>,
    private val client: MeterUdpClient,
    private val meterState: MeterState,
    private val enabled: Boolean
) : (Any?) -> Boolean {
    override fun invoke(arg: Any?): Boolean {
        // A null or non-KeyEvent argument makes this cast throw.
        val event = arg as KeyEvent
        val type = event.type

        // Only key-down acts, so a press toggles once and its release returns false.
        if (type != KeyEventType.KeyDown) return false
        // Shift is not checked, so Shift+P still toggles, while chords with Meta, Ctrl or Alt stay
        // unconsumed.
        if (event.isMetaPressed || event.isCtrlPressed || event.isAltPressed) return false

        val key = event.key
        return when {
            key == Key.P -> {
                state.value = !state.value
                true
            }

            key == Key.C -> {
                client.setConnectionDialogVisible(!client.isConnectionDialogVisible())
                true
            }

            key == Key.H -> {
                meterState.setOverlayVisible(!meterState.isOverlayVisible())
                true
            }

            key == Key.S -> {
                // Storing the view being left lets Escape or a right swipe restore it; pressing S
                // while already in spectro records SPECTRO itself as the previous view.
                meterState.setPreviousView(meterState.currentView())
                meterState.setCurrentView(MeterStyle.SPECTRO)
                true
            }

            key == Key.Escape -> {
                // Closes the topmost open element, one per key press
                when {
                    meterState.isOverlayVisible() -> {
                        meterState.setOverlayVisible(false)
                        true
                    }

                    state.value -> {
                        state.value = false
                        true
                    }

                    // When enabled, this branch consumes the key only while the sheet is shown,
                    // so a hidden sheet lets the spectro branch below have it.
                    enabled && client.isConnectionDialogVisible() -> {
                        client.setConnectionDialogVisible(false)
                        true
                    }

                    meterState.currentView() == MeterStyle.SPECTRO -> {
                        // With no stored view the screen stays in spectro, yet the key is still
                        // consumed.
                        meterState.previousView()?.let { meterState.setCurrentView(it) }
                        meterState.setPreviousView(null)
                        true
                    }

                    else -> false
                }
            }

            key == Key.Spacebar -> {
                // This is the same primary action a tap runs, and Space is always consumed.
                performPrimaryAction()
                true
            }

            else -> false
        }
    }
}

/** The key handler as the main screen attaches it; the class stays private to this file. */
internal fun meterKeyHandler(state: MutableState<Boolean>, client: MeterUdpClient, meterState: MeterState, enabled: Boolean): (Any?) -> Boolean =
    MeterEventHandler(state, client, meterState, enabled)
