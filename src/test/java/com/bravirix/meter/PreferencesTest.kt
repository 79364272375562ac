/*
 * Drives the preferences UI in a Compose test host and checks each change in up to three places:
 * the value in AppSettings, the appSettings object of the saved file read back through TestHome,
 * and, for loudness, the JSON message the client sends to the control port. Every test sets its
 * own starting values and then restores the shared AppSettings, because one object serves all
 * tests.
 */
package com.bravirix.meter

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import java.net.DatagramSocket
import java.net.InetAddress
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import org.junit.jupiter.api.BeforeAll

@OptIn(ExperimentalTestApi::class)
class PreferencesTest {
    companion object {
        /**
         * TestHome.use runs once for the class, before any test.
         */
        @JvmStatic
        @BeforeAll
        fun home() = TestHome.use()
    }

    @Test
    fun `a loudness switch takes effect, is saved and is sent to the meter`() {
        // The test is the meter's control port, one above the client's data port.
        DatagramSocket(0, InetAddress.getLoopbackAddress()).use { control ->
            control.soTimeout = 5000
            // The client sends to its data port plus one, so a data port one below this socket
            // makes the socket receive those messages.
            AppSettings.unicastPort = control.localPort - 1
            // Starts true so that the click below turns it off.
            AppSettings.showLoudness = true
            runComposeUiTest {
                // The page state starts on LOUDNESS, where the switch is.
                setContent { PreferencesContent(mutableStateOf(true), AppSettings, mutableStateOf(SettingsPage.LOUDNESS))() }
                onNodeWithText("Loudness (LUFS)").performClick()
            }
            assertFalse(AppSettings.showLoudness)
            assertFalse(TestHome.saved().getJSONObject("appSettings").getBoolean("showLoudness"))
            // Reads a loudness message from the control socket, within its 5 s timeout, and
            // enabled must be false.
            assertFalse(TestHome.receive(control, "loudness").getBoolean("enabled"))
            // Restored for the other tests.
            AppSettings.showLoudness = true
        }
    }

    @Test
    fun `the preferences open on the page chosen last`() = runComposeUiTest {
        // Chosen before composing, so the preferences must open on it without a page being picked
        // in the UI.
        AppSettings.selectPrefsSection(SettingsPage.PEAK)
        setContent { MeterAppRoot() }
        AppSettings.setSettingsOpen(true)
        // That text is taken as proof that the PEAK page is shown.
        onNodeWithText("Infinite Peak Hold").assertExists()
        AppSettings.setSettingsOpen(false)
        // Closed and set back to DISPLAY so later tests start there.
        AppSettings.selectPrefsSection(SettingsPage.DISPLAY)
    }

    @Test
    fun `with the spectrum style chosen, the grid and smoothing switches take effect and are saved`() {
        // The spectrum style comes first, because the test expects the grid and smoothing switches
        // on the METER_MODES page only with it.
        AppSettings.applyMeterStyle(MeterStyle.SPECTRO)
        AppSettings.spectrumGrid = true
        AppSettings.showSmoothed = true
        runComposeUiTest {
            setContent { PreferencesContent(mutableStateOf(true), AppSettings, mutableStateOf(SettingsPage.METER_MODES))() }
            // Gradient: confirms that the spectrum options are on screen before the clicks.
            onNodeWithText("Gradient:").assertExists()
            onNodeWithText("Grid").performClick()
            onNodeWithText("Smoothing").performClick()
        }
        val saved = TestHome.saved().getJSONObject("appSettings")
        // Each click flips a switch from true to false, so the values in memory and in the file
        // must all read false.
        assertFalse(AppSettings.spectrumGrid || AppSettings.showSmoothed || saved.getBoolean("spectrumGrid") || saved.getBoolean("showSmoothed"))
        AppSettings.spectrumGrid = true
        AppSettings.showSmoothed = true
        AppSettings.applyMeterStyle(MeterStyle.CLASSIC)
    }

    @Test
    fun `choosing the VU style forces the VU scale and the average option`() {
        AppSettings.applyMeterStyle(MeterStyle.CLASSIC)
        AppSettings.applyMeterOption(MeterOption.PEAK)
        runComposeUiTest {
            setContent { PreferencesContent(mutableStateOf(true), AppSettings, mutableStateOf(SettingsPage.METER_MODES))() }
            // More than one node reads VU, and the first is taken as the style choice.
            onAllNodesWithText("VU").onFirst().performClick()
        }
        assertEquals(MeterStyle.VU, AppSettings.meterStyle)
        // Choosing the style alone also moves the scale to VU and the option from PEAK to AVERAGE.
        assertEquals(MeterScale.VU, AppSettings.meterSlabels)
        assertEquals(MeterOption.AVERAGE, AppSettings.meterOption)
        assertEquals("VU", TestHome.saved().getJSONObject("appSettings").getString("meterStyle"))
        AppSettings.applyMeterStyle(MeterStyle.CLASSIC)
    }
}
