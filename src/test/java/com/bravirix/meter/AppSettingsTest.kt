/*
 * Checks that AppSettings survives a save and load through its JSON file in the temp data folder,
 * that unknown or malformed entries in that file leave current values alone, and that each enum's
 * id or key lookup finds that entry again. The companion's BeforeAll moves the home folder before
 * AppDataDir first resolves it, and BeforeTest deletes the settings file so every test starts
 * without one. AppSettings is a shared object, so values set in one test remain for the next.
 */
package com.bravirix.meter

import java.io.File
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.BeforeAll

class AppSettingsTest {
    companion object {
        /**
         * The temp home, used to check that the data dir really lies inside it.
         */
        private val home: File = TestHome.dir

        // AppDataDir resolves ~/.udpaudiometer once, so the home folder is moved before first use.
        @JvmStatic
        @BeforeAll
        fun pointDataDirAtTemp() {
            TestHome.use()
        }
    }

    /**
     * A getter, so the path is recomputed from the data dir each time it is used.
     */
    private val file get() = File(AppDataDir.getAppDataDir(), "UDPMeterAppSettings.json")

    @BeforeTest
    fun inTempFolder() {
        // The check comes before the delete, so a data dir outside the temp folder fails the test
        // before any file is removed.
        assertTrue(AppDataDir.getAppDataDir().path.startsWith(home.path), "data dir must be the temp folder")
        file.delete()
    }

    @Test
    fun settingsSurviveSaveAndLoad() {
        val s = AppSettings
        s.unicastHost = "127.0.0.1"
        s.unicastPort = 6100
        s.studioName = "Studio B"
        s.textSize = 21.0
        s.showLoudness = false
        s.meterStyle = MeterStyle.MODERN
        s.trackArrangement = LoudnessStandard.ITU
        s.meterOption = MeterOption.PEAK
        // The surround format is applied first and the Atmos format last; after loading, meterMode
        // is expected to be Atmos9 while both formats keep their values.
        s.applySurroundFormat(MeterLayout.F70)
        s.applyAtmosFormat(AtmosRenderMode.F916)
        s.meterSlabels = MeterScale.DBU
        s.meterStereoSource = StereoPair.ST56
        s.meterSpectroSource = ChannelPreset.CH5
        s.lastPrefsSection = SettingsPage.HELP
        s.spectrumGradient = SpectrumGradient.OCEAN
        s.spectrumOffset = 12.5f
        s.channelLabels[0] = "Main L"
        s.saveSettings()

        // Everything is moved away from the saved values before loading them back.
        s.unicastHost = "x"; s.unicastPort = 1; s.studioName = ""; s.textSize = 1.0; s.showLoudness = true
        s.meterStyle = MeterStyle.VU; s.trackArrangement = LoudnessStandard.SMPTE; s.meterOption = MeterOption.ALL
        s.applySurroundFormat(MeterLayout.F51); s.applyAtmosFormat(AtmosRenderMode.F702)
        s.meterSlabels = MeterScale.DBFS; s.meterStereoSource = StereoPair.ST12; s.meterSpectroSource = ChannelPreset.CH2
        s.lastPrefsSection = SettingsPage.DISPLAY; s.spectrumGradient = SpectrumGradient.CLASSIC; s.spectrumOffset = 30f
        s.channelLabels[0] = "Left"
        s.loadSettings()

        assertEquals("127.0.0.1", s.unicastHost)
        assertEquals(6100, s.unicastPort)
        assertEquals("Studio B", s.studioName)
        assertEquals(21.0, s.textSize)
        assertEquals(false, s.showLoudness)
        assertEquals(MeterStyle.MODERN, s.meterStyle)
        assertEquals(LoudnessStandard.ITU, s.trackArrangement)
        assertEquals(MeterOption.PEAK, s.meterOption)
        assertEquals(ChannelLayout.Atmos9, s.meterMode)
        assertEquals(AtmosRenderMode.F916, s.atmosFormat)
        assertEquals(MeterLayout.F70, s.surroundFormat)
        assertEquals(MeterScale.DBU, s.meterSlabels)
        assertEquals(StereoPair.ST56, s.meterStereoSource)
        assertEquals(ChannelPreset.CH5, s.meterSpectroSource)
        assertEquals(SettingsPage.HELP, s.lastPrefsSection)
        assertEquals(SpectrumGradient.OCEAN, s.spectrumGradient)
        assertEquals(12.5f, s.spectrumOffset)
        assertEquals("Main L", s.channelLabels[0])
    }

    @Test
    fun unknownEnumTextAndWrongLabelCountKeepCurrentValues() {
        AppSettings.meterStyle = MeterStyle.CLASSIC
        AppSettings.meterSlabels = MeterScale.DBFS
        AppSettings.channelLabels[1] = "Right"
        // Unknown names for meterStyle and meterSlabels, a valid gonioScopeMode, and a list of 2
        // labels where 16 are kept.
        file.writeText(
            """{"appSettings":{"meterStyle":"NOPE","meterSlabels":"loud","gonioScopeMode":"LED",""" +
                """"channelLabels":["A","B"]}}"""
        )
        AppSettings.loadSettings()
        assertEquals(MeterStyle.CLASSIC, AppSettings.meterStyle)
        assertEquals(MeterScale.DBFS, AppSettings.meterSlabels)
        // The valid entry is applied, which proves the file was read and the other values were
        // kept on purpose.
        assertEquals(ScopeMode.LED, AppSettings.gonioScopeMode)
        assertEquals("Right", AppSettings.channelLabels[1])
        // The short list is ignored as a whole: there are still 16 labels, and label 1 keeps its
        // value.
        assertEquals(16, AppSettings.channelLabels.size)
    }

    @Test
    fun missingFileKeepsSettingsAndSaveCreatesIt() {
        AppSettings.studioName = "Kept"
        // BeforeTest deleted the file, so this load finds none and changes nothing.
        AppSettings.loadSettings()
        assertEquals("Kept", AppSettings.studioName)
        AppSettings.saveSettings()
        assertTrue(file.exists())
    }

    @Test
    fun enumIdsAreWhatLoadingFindsAgain() {
        MeterStyle.entries.forEach { assertEquals(it, MeterStyle.fromName(it.id)); assertEquals(it, MeterStyle.findByLabel(it.label)) }
        // LoudnessStandard and StereoPair must be found both by id and by key.
        LoudnessStandard.entries.forEach { assertEquals(it, LoudnessStandard.findStyle(it.id)); assertEquals(it, LoudnessStandard.findStyle(it.key)) }
        MeterOption.entries.forEach { assertEquals(it, MeterOption.find(it.id)) }
        ChannelLayout.entries.forEach { assertEquals(it, ChannelLayout.find(it.id)) }
        MeterScale.entries.forEach { assertEquals(it, MeterScale.scalesFor(it.id)) }
        StereoPair.entries.forEach { assertEquals(it, StereoPair.findByName(it.id)); assertEquals(it, StereoPair.findByName(it.key)) }
        ChannelPreset.entries.forEach { assertEquals(it, ChannelPreset.fromIndex(it.index)); assertEquals(it, ChannelPresets.findById(it.id)) }
        SettingsPage.entries.forEach { assertEquals(it, SettingsPage.findById(it.id)) }
        SpectrumGradient.entries.forEach { assertEquals(it, SpectrumGradient.findGradientByName(it.id)) }
        // The format byte in level frames is the code, which must match the ordinal.
        DetectedFormat.entries.forEach { assertEquals(it.ordinal, it.code) }
        // Sixteen, the same as the number of channel labels kept in AppSettings.
        assertEquals(16, DetectedFormat.ATMOS9_1_6.channelCount)
    }
}
