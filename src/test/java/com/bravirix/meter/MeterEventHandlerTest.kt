/*
 * Presses keys through meterKeyHandler, which takes the preferences flag, the UDP client,
 * MeterState and an enabled flag, and returns whether it handled the event. Tests check that P, C
 * and H toggle panels, that key-ups, Ctrl combinations and other keys go unhandled, that S and
 * Escape switch to spectro and back, the order in which Escape closes the open panels, and that
 * Space resets held peaks. The overlay, the dialog and the meter styles live in shared objects, so
 * AfterTest puts them back after every test.
 */
package com.bravirix.meter

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.junit.jupiter.api.BeforeAll

// KeyEvent(key, type) is the desktop test-only way to build a key event.
@OptIn(InternalComposeUiApi::class)
class MeterEventHandlerTest {
    companion object {
        @JvmStatic
        @BeforeAll
        fun pointDataDirAtTemp() {
            TestHome.use()
        }
    }

    /**
     * The preferences panel flag handed to each handler; P and Escape change it.
     */
    private val prefs = mutableStateOf(false)

    /**
     * A new handler is built for every press, so all state between presses lives in prefs and the
     * shared objects.
     */
    private fun press(key: Key, enabled: Boolean = false, ctrl: Boolean = false) =
        meterKeyHandler(prefs, MeterUdpClient, MeterState, enabled)(KeyEvent(key, KeyEventType.KeyDown, isCtrlPressed = ctrl))

    @AfterTest
    fun restore() {
        MeterState.setOverlayVisible(false)
        MeterUdpClient.setConnectionDialogVisible(false)
        AppSettings.meterStyle = MeterStyle.CLASSIC
        AppSettings.previousMeterStyle = null
    }

    @Test
    fun `P, C and H toggle preferences, the connection picker and the help overlay`() {
        assertTrue(press(Key.P))
        assertTrue(prefs.value)
        assertTrue(press(Key.C))
        assertTrue(MeterUdpClient.isConnectionDialogVisible())
        assertTrue(press(Key.H))
        assertTrue(MeterState.isOverlayVisible())
        // Pressing each key a second time closes what it opened.
        press(Key.P); press(Key.C); press(Key.H)
        assertFalse(prefs.value || MeterUdpClient.isConnectionDialogVisible() || MeterState.isOverlayVisible())
    }

    @Test
    fun `key-ups, modified keys and other keys are left unhandled`() {
        val handler = meterKeyHandler(prefs, MeterUdpClient, MeterState, false)
        assertFalse(handler(KeyEvent(Key.P, KeyEventType.KeyUp)))
        assertFalse(press(Key.P, ctrl = true))
        assertFalse(press(Key.A))
        assertFalse(prefs.value)
    }

    @Test
    fun `S opens spectro and Escape goes back to the previous view`() {
        AppSettings.meterStyle = MeterStyle.VU
        assertTrue(press(Key.S))
        assertEquals(MeterStyle.SPECTRO, AppSettings.meterStyle)
        assertTrue(press(Key.Escape))
        assertEquals(MeterStyle.VU, AppSettings.meterStyle)
        // With nothing left to go back to, Escape is not handled.
        assertFalse(press(Key.Escape))
        // With the picker allowed but hidden, Escape still goes back.
        assertTrue(press(Key.S))
        assertTrue(press(Key.Escape, enabled = true))
        assertEquals(MeterStyle.VU, AppSettings.meterStyle)
    }

    @Test
    fun `Escape closes the help overlay, then preferences, then the picker`() {
        MeterState.setOverlayVisible(true)
        prefs.value = true
        MeterUdpClient.setConnectionDialogVisible(true)
        // With all three open, each Escape closes one: the help overlay first, then preferences,
        // then the picker.
        assertTrue(press(Key.Escape, enabled = true))
        assertFalse(MeterState.isOverlayVisible())
        assertTrue(prefs.value)
        assertTrue(press(Key.Escape, enabled = true))
        assertFalse(prefs.value)
        assertTrue(MeterUdpClient.isConnectionDialogVisible())
        assertTrue(press(Key.Escape, enabled = true))
        assertFalse(MeterUdpClient.isConnectionDialogVisible())
    }

    @Test
    fun `Space clears the held peaks`() {
        val meter = MeterState.meters()[0]
        meter.setDisplayLevel(-10.0)
        assertTrue(press(Key.Spacebar))
        // Space sets the displayed level down to -90 dB.
        assertEquals(-90.0, meter.displayLevelValue)
    }
}
