/*
 * Saves, loads and deletes named presets through savePreset, loadPreset and deletePreset, and
 * checks both AppSettings and the file read back by TestHome.saved, where each preset is a
 * top-level key beside appSettings. Loading a preset also sends its leq and gating modes to the
 * meter's control port, received here by a loopback socket one port above the data port.
 */
package com.bravirix.meter

import java.net.DatagramSocket
import java.net.InetAddress
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.junit.jupiter.api.BeforeAll

class PresetsTest {
    companion object {
        @JvmStatic
        @BeforeAll
        fun home() = TestHome.use()
    }

    @Test
    fun `a preset is saved to the settings file, loaded back and deleted`() {
        AppSettings.textSize = 20.0
        AppSettings.channelLabels[0] = "Main L"
        // The name is padded on both sides, yet it is stored under the trimmed name and becomes
        // the last preset.
        savePreset(AppSettings, "  Mix A ")
        assertTrue(TestHome.saved().has("Mix A"))
        assertTrue("Mix A" in AppSettings.presetNames)
        assertEquals("Mix A", AppSettings.lastPresetName)

        AppSettings.textSize = 12.0
        AppSettings.channelLabels[0] = "Left"
        // Loading overwrites the values changed since the save.
        loadPreset(AppSettings, "Mix A")
        assertEquals(20.0, AppSettings.textSize)
        assertEquals("Main L", AppSettings.channelLabels[0])

        deletePreset(AppSettings, "Mix A")
        assertFalse(TestHome.saved().has("Mix A"))
        assertFalse("Mix A" in AppSettings.presetNames)
        // Deleting the last preset clears lastPresetName to an empty string.
        assertEquals("", AppSettings.lastPresetName)
        // Settings are restored for the other tests.
        AppSettings.channelLabels[0] = "Left"
        AppSettings.textSize = 17.0
    }

    @Test
    fun `loading a preset sends its leq and gating modes to the meter`() {
        DatagramSocket(0, InetAddress.getLoopbackAddress()).use { control ->
            control.soTimeout = 5000
            AppSettings.unicastPort = control.localPort - 1
            AppSettings.leqMode = 0
            AppSettings.loudnessGatingMode = 1
            savePreset(AppSettings, "Leq A")
            AppSettings.leqMode = 2
            AppSettings.loudnessGatingMode = 0
            // leqMode is 2 and gating is 0 before the load, so the messages must carry the
            // preset's 0 and 1.
            loadPreset(AppSettings, "Leq A")
            // Until mode 0 comes (or the wait times out): an earlier load may still send its own.
            while (TestHome.receive(control, "leq_mode").getInt("mode") != 0) continue
            while (TestHome.receive(control, "loudness_gating_mode").getInt("mode") != 1) continue
            AppSettings.loudnessGatingMode = 0
            deletePreset(AppSettings, "Leq A")
        }
    }

    @Test
    fun `blank names and appSettings are refused as preset names`() {
        // Writes the file first, so the appSettings section exists for the checks below.
        AppSettings.saveSettings()
        savePreset(AppSettings, "   ")
        savePreset(AppSettings, "appSettings")
        val root = TestHome.saved()
        assertFalse(root.has("") || root.has("   "))
        // Still the settings section, not a preset written over it.
        assertTrue(root.getJSONObject("appSettings").has("unicastPort"))
        assertFalse("appSettings" in AppSettings.presetNames)
    }
}
