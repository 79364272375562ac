/*
 * Turns drag gestures into meter view changes. Each drag resets its total, adds up its movement,
 * and the total is judged only when the drag ends. Mostly vertical upward drags open the
 * connection dialog. Mostly horizontal ones step left toward spectro or right toward the
 * histogram, using the stored previous view to step back.
 */
package com.bravirix.meter

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope

private suspend fun SwipeGestureLambda(
    scope: PointerInputScope,
    client: MeterUdpClient,
    meterState: MeterState
) {
    var totalDrag = Offset.Zero

    // Cancelled drags fall to the default cancel callback, so they change nothing.
    scope.detectDragGestures(
        { _ -> totalDrag = Offset.Zero },
        {
            // An upward swipe opens the sheet; horizontal swipes switch the view
            val current = totalDrag
            // Gestures whose accumulated getDistance() is under 50 are ignored as too small.
            if (current.getDistance() < 50f) {
                return@detectDragGestures
            }

            val dx = current.x
            val dy = current.y
            // Ties count as vertical, so dx 60 with dy -60 opens the dialog.
            val horizontal = kotlin.math.abs(dx) > kotlin.math.abs(dy)

            if (!horizontal) {
                // A drag of dx 35 and dy -38 passes the distance check yet opens nothing.
                if (current.y < -40f) {
                    client.setConnectionDialogVisible(true)
                }
                return@detectDragGestures
            }

            // This flag gates only entering the histogram; leaving it needs no flag.
            val enabled = meterState.isHistogramEnabled() || meterState.isHistogramPinned()

            when {
                current.x < -40f -> {
                    val previous = meterState.previousView()
                    when {
                        // From histogram without a stored view, the next branch moves to spectro
                        // and records HISTO.
                        meterState.currentView() == MeterStyle.HISTO && previous != null -> {
                            meterState.setCurrentView(previous)
                            meterState.setPreviousView(null)
                        }

                        meterState.currentView() != MeterStyle.SPECTRO -> {
                            meterState.setPreviousView(meterState.currentView())
                            meterState.setCurrentView(MeterStyle.SPECTRO)
                        }
                    }
                }

                current.x > 40f -> {
                    val previous = meterState.previousView()
                    when {
                        // With no stored view and the flag set, spectro moves to histogram and
                        // records SPECTRO.
                        meterState.currentView() == MeterStyle.SPECTRO && previous != null -> {
                            meterState.setCurrentView(previous)
                            meterState.setPreviousView(null)
                        }

                        meterState.currentView() != MeterStyle.HISTO && enabled -> {
                            meterState.setPreviousView(meterState.currentView())
                            meterState.setCurrentView(MeterStyle.HISTO)
                        }
                    }
                }
            }
        }
    ) { change, drag ->
        change.consume()
        totalDrag = totalDrag + drag
    }
}

/** The swipe handler as the meter area attaches it. */
internal suspend fun PointerInputScope.meterSwipes(client: MeterUdpClient, meterState: MeterState) = SwipeGestureLambda(this, client, meterState)
