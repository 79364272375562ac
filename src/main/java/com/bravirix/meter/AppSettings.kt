/*
 * Keeps the meter app's user settings in one process-wide singleton, with each value in a Compose
 * state holder so that views reading a property recompose when it changes. loadSettings fills the
 * values from a JSON file in the app data directory. saveSettings writes them back under an
 * "appSettings" key and leaves the file's other root keys, which serve as presets, in place. Four
 * handlers, onMeterStyleChanged, onMeterSlabelsChanged, onMeterOptionChanged and
 * onMeterModeChanged, compare a value with its last-seen tracker, save the dependent values in a
 * snapshot when a restrictive mode is entered, and restore them when it is left. Callers must
 * write the value first and then call the matching handler, as the applyMeter* extensions do; the
 * extensions at the end also expose the same properties under the names other screens call.
 */
package com.bravirix.meter

import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * A Kotlin object, so there is exactly one instance; getInstance and the instance() extension both
 * hand back that same object.
 */
object AppSettings {

    /**
     * Becomes true on the first ensureInitialized call, so later calls return before touching the
     * app data directory again.
     */
    private var initialized = false

    /**
     * These holders carry the in-code defaults. loadSettings overwrites a value only when the file
     * has its key, so a default stays in force whenever the file is missing, empty or lacks that
     * key.
     */
    private val multicastAddressPref = mutableStateOf("239.255.0.1")
    private val multicastPortPref = mutableStateOf<Int>(5000)
    private val unicastHostPref = mutableStateOf("10.1.0.1")
    private val unicastPortPref = mutableStateOf<Int>(6000)
    private val lastConnectedServerIdPref = mutableStateOf("")
    private val lastLocalShmemPortPref = mutableStateOf<Int>(0)
    private val debugFlagPref = mutableStateOf(false)
    private val debugTracePref = mutableStateOf(false)
    private val debugConnPref = mutableStateOf(false)
    private val halfRefreshRatePref = mutableStateOf(false)
    private val thirdRefreshRatePref = mutableStateOf(true)
    private val sessionTogglePref = mutableStateOf(false)
    private val histoEbuModePref = mutableStateOf<Int>(2)
    private val histoAtscModePref = mutableStateOf<Int>(1)
    private val histoMomModePref = mutableStateOf<Int>(0)
    private val histoHalfSpanPref = mutableStateOf<Int>(10)
    private val showHistoCheckmarksPref = mutableStateOf(true)
    private val histoEbuHistoModePref = mutableStateOf<Int>(2)
    private val histoAtscHistoModePref = mutableStateOf<Int>(2)
    private val histoWindowSecPref = mutableStateOf<Double>(480.0)
    private val userTargetLUFSPref = mutableStateOf<Double>(0.0)
    private val userTargetLabelPref = mutableStateOf("")
    private val textSizePref = mutableStateOf<Double>(17.0)
    private val alwaysOnTopPref = mutableStateOf(false)
    private val showTimecodePref = mutableStateOf(false)
    private val studioNamePref = mutableStateOf("")
    private val autoFormatPref = mutableStateOf(true)
    private val showLoudnessPref = mutableStateOf(true)
    private val showDialLoudnessPref = mutableStateOf(true)
    private val loudnessGatingModePref = mutableStateOf<Int>(0)
    private val showLevelMeterPref = mutableStateOf(true)
    private val showLabelsPref = mutableStateOf(true)
    private val showPhaseMeterPref = mutableStateOf(true)
    private val showPhaseMeterTextPref = mutableStateOf(true)
    private val showVectorPhasePref = mutableStateOf(true)
    private val showCenterPhaseMeterPref = mutableStateOf(true)
    private val showChaNamePref = mutableStateOf(true)
    private val vectorLinesPref = mutableStateOf(false)
    private val colorSchemePref = mutableStateOf(false)
    private val showLtRtPref = mutableStateOf(false)
    private val showScalePref = mutableStateOf(true)
    private val trackArrangementPref = mutableStateOf(LoudnessStandard.SMPTE)
    private val dialPercentViewPref = mutableStateOf(false)
    private val dialIntegratedViewPref = mutableStateOf(true)
    private val dialMomentaryViewPref = mutableStateOf(true)
    private val loudnessIntegratedViewPref = mutableStateOf(true)
    private val loudnessRangeViewPref = mutableStateOf(true)
    private val loudnessMomentaryViewPref = mutableStateOf(true)
    private val showTruePeakPref = mutableStateOf(false)
    private val leqMomentaryViewPref = mutableStateOf(false)
    private val leqIntegratedViewPref = mutableStateOf(true)
    private val showLeqPref = mutableStateOf(true)
    private val leqModePref = mutableStateOf<Int>(2)
    private val sessionMeterTogglePref = mutableStateOf(false)
    private val meterOptionPref = mutableStateOf(MeterOption.ALL)
    private val meterModePref = mutableStateOf(ChannelLayout.Surround)
    private val atmosFormatPref = mutableStateOf(AtmosRenderMode.F704)
    private val surroundFormatPref = mutableStateOf(MeterLayout.F51)
    private val layoutRevisionPref = mutableStateOf<Int>(0)
    private val meterSlabelsPref = mutableStateOf(MeterScale.DBFS)
    private val meterStereoSourcePref = mutableStateOf(StereoPair.ST12)
    private val meterStylePref = mutableStateOf(MeterStyle.CLASSIC)
    private val meterSpectroSourcePref = mutableStateOf(ChannelPreset.CH2)
    private val previousMeterStylePref = mutableStateOf<MeterStyle?>(null)
    private val scopeModePref = mutableStateOf(ScopeMode.VU)
    private val showSmoothedPref = mutableStateOf(true)
    private val spectrumGridPref = mutableStateOf(true)
    private val smoothingFactorPref = mutableStateOf<Double>(0.9)
    /**
     * A primitive float holder, read and written through floatValue rather than value;
     * loadSettings reads the saved number as a Double and narrows it to Float.
     */
    private val spectrumOffsetPref = mutableFloatStateOf(30.0f)
    private val spectrumAutoLevelPref = mutableStateOf(true)
    private val spectrumGradientPref = mutableStateOf(SpectrumGradient.CLASSIC)
    private val peakHoldTimePref = mutableStateOf<Double>(2.5)
    private val infinitePeakHoldPref = mutableStateOf(false)
    private val showPeakHoldPref = mutableStateOf(true)

    /**
     * The sixteen default channel names in channel order, so index i names channel i. loadSettings
     * accepts a saved channelLabels array only if it has exactly this many entries.
     */
    val channelNames = listOf(
        "Left",
        "Right",
        "Center",
        "LFE",
        "Lss",
        "Rss",
        "Lrs",
        "Rrs",
        "Lw",
        "Rw",
        "Ltf",
        "Rtf",
        "Ltm",
        "Rtm",
        "Ltr",
        "Rtr"
    )
    /**
     * The user-editable label for each channel, starting as a copy of channelNames. Being a
     * snapshot state list, an edit to one entry recomposes the views that read it, and
     * saveSettings writes the whole list.
     */
    val channelLabels = mutableStateListOf(*channelNames.toTypedArray())
    /**
     * Short forms used by getChannelNameFor, and only while a channel's label still equals its
     * default name; a renamed channel keeps its own label.
     */
    private val channelNameAliases = mapOf(
        "Left" to "L",
        "Right" to "R",
        "Center" to "C",
        "LFE" to "LFE",
        "Lss" to "Ls",
        "Rss" to "Rs",
        "Lrs" to "Lrs",
        "Rrs" to "Rrs",
        "Lw" to "Lw",
        "Rw" to "Rw",
        "Ltf" to "Ltf",
        "Rtf" to "Rtf",
        "Ltm" to "Ltm",
        "Rtm" to "Rtm",
        "Ltr" to "Ltr",
        "Rtr" to "Rtr"
    )
    /**
     * Filled by refreshPresetNames with the settings file's root keys other than "appSettings";
     * views observe it as a state list.
     */
    val presetNames = mutableStateListOf<String>()
    /**
     * Starts as null and is read and written only through the noticeText property.
     */
    private val noticeTextPref = mutableStateOf<String?>(null)

    /** Guards against re-entrant updates while settings are being restored or synchronized. */
    internal var restoringSettings = false
    /**
     * Last-seen values for the change handlers. A handler compares one of these with the current
     * value to tell whether a change happened and in which direction. init, the finally block of
     * loadSettings and the handlers themselves keep them in step.
     */
    private var lastMeterSlabels: MeterScale? = null
    private var lastMeterOption: MeterOption? = null
    private var lastMeterMode: ChannelLayout? = null
    /**
     * Each snapshot holds the values a handler overrode on entering VU style, VU scale, AVERAGE
     * option or Mono mode, and is restored and cleared on leaving that mode. These four live only
     * in memory; saveSettings does not write them.
     */
    private var meterStyleSnapshot: MeterStyleSnapshot? = null
    private var meterSlabelsSnapshot: MeterSlabelsSnapshot? = null
    private var meterModeSnapshot: MeterModeSnapshot? = null
    private var meterOptionSnapshot: MeterOptionSnapshot? = null
    /**
     * The loudness snapshot. Only loadSettings fills it, and only when the file has
     * snap_loudnessActive set to true; saveSettings writes its fields back.
     */
    private var snapshot: LoudnessSnapshot? = null
    /**
     * Remembers which preferences page was open; selectPrefsSection changes it and saves at once.
     */
    private val lastPrefsSectionPref = mutableStateOf(SettingsPage.DISPLAY)

    /**
     * Lets Java callers reach the singleton as a static call as well as through the object.
     */
    @JvmStatic
    fun getInstance(): AppSettings = this

    /** The muted flag; UnmuteAction and ResumeAndUnmuteAction clear it when their effect is disposed. */
    @JvmStatic
    var muted = false

    /**
     * Safe to call repeatedly; only the first call resolves the app data directory through
     * AppDataDir.
     */
    fun ensureInitialized() {
        if (initialized) return
        initialized = true
        AppDataDir.getAppDataDir()
    }

    /**
     * Read-only here: it has no setter, and neither loadSettings nor saveSettings uses a key for
     * it, so it keeps the holder's initial value.
     */
    val multicastAddress: String
        get() = multicastAddressPref.value
    /**
     * Read-only like multicastAddress, and kept only in memory.
     */
    val multicastPort: Int
        get() = multicastPortPref.value
    var unicastHost: String
        get() = unicastHostPref.value
        set(value) { unicastHostPref.value = value }
    var unicastPort: Int
        get() = unicastPortPref.value
        set(value) { unicastPortPref.value = value }

    /**
     * Saved and loaded under the key "lastConnectedServerID", whose spelling differs from the
     * property name; a rename must keep both sides in step.
     */
    var lastConnectedServerId: String
        get() = lastConnectedServerIdPref.value
        set(value) { lastConnectedServerIdPref.value = value }

    /**
     * Starts at 0 and is saved and restored like the other integer settings, without any range
     * check.
     */
    var lastLocalShmemPort: Int
        get() = lastLocalShmemPortPref.value
        set(value) { lastLocalShmemPortPref.value = value }

    fun setDebugFlag(value: Boolean) {
        debugFlagPref.value = value
    }

    fun setDebugTrace(value: Boolean) {
        debugTracePref.value = value
    }

    /**
     * Reports debugConn, the same holder the debugConn property exposes.
     */
    fun showDebugInfo(): Boolean = debugConnPref.value

    var debugConn: Boolean
        get() = debugConnPref.value
        set(value) { debugConnPref.value = value }
    /**
     * halfRefreshRate and thirdRefreshRate are stored independently; nothing in this object clears
     * one when the other is set.
     */
    var halfRefreshRate: Boolean
        get() = halfRefreshRatePref.value
        set(value) { halfRefreshRatePref.value = value }
    var thirdRefreshRate: Boolean
        get() = thirdRefreshRatePref.value
        set(value) { thirdRefreshRatePref.value = value }
    var sessionToggle: Boolean
        get() = sessionTogglePref.value
        set(value) { sessionTogglePref.value = value }
    /**
     * The histogram mode integers are stored as given; no code here checks their range.
     */
    var histoEbuMode: Int
        get() = histoEbuModePref.value
        set(value) { histoEbuModePref.value = value }
    var histoAtscMode: Int
        get() = histoAtscModePref.value
        set(value) { histoAtscModePref.value = value }
    var histoMomMode: Int
        get() = histoMomModePref.value
        set(value) { histoMomModePref.value = value }
    var histoHalfSpan: Int
        get() = histoHalfSpanPref.value
        set(value) { histoHalfSpanPref.value = value }
    var showHistoCheckmarks: Boolean
        get() = showHistoCheckmarksPref.value
        set(value) { showHistoCheckmarksPref.value = value }
    var histoEbuHistoMode: Int
        get() = histoEbuHistoModePref.value
        set(value) { histoEbuHistoModePref.value = value }
    var histoAtscHistoMode: Int
        get() = histoAtscHistoModePref.value
        set(value) { histoAtscHistoModePref.value = value }
    /**
     * Defaults to 480.0; the setHistoWindowSec extension names its parameter seconds.
     */
    var histoWindowSec: Double
        get() = histoWindowSecPref.value
        set(value) { histoWindowSecPref.value = value }
    var userTargetLUFS: Double
        get() = userTargetLUFSPref.value
        set(value) { userTargetLUFSPref.value = value }
    var userTargetLabel: String
        get() = userTargetLabelPref.value
        set(value) { userTargetLabelPref.value = value }
    var textSize: Double
        get() = textSizePref.value
        set(value) { textSizePref.value = value }
    /**
     * Another name for textSize, returning the same holder's value.
     */
    fun getFontSize(): Double = textSize
    var alwaysOnTop: Boolean
        get() = alwaysOnTopPref.value
        set(value) { alwaysOnTopPref.value = value }
    var showTimecode: Boolean
        get() = showTimecodePref.value
        set(value) { showTimecodePref.value = value }
    /**
     * isShowTimecode and isTimecodeEnabled both return showTimecode.
     */
    fun isShowTimecode(): Boolean = showTimecode
    fun isTimecodeEnabled(): Boolean = showTimecode
    var studioName: String
        get() = studioNamePref.value
        set(value) { studioNamePref.value = value }
    var autoFormat: Boolean
        get() = autoFormatPref.value
        set(value) { autoFormatPref.value = value }
    var showLoudness: Boolean
        get() = showLoudnessPref.value
        set(value) { showLoudnessPref.value = value }
    /**
     * isShowLoudness and isEbuEnabled both report showLoudness.
     */
    val isShowLoudness: Boolean get() = showLoudness
    fun isEbuEnabled(): Boolean = showLoudness
    var showDialLoudness: Boolean
        get() = showDialLoudnessPref.value
        set(value) { showDialLoudnessPref.value = value }
    fun isShowDialLoudness(): Boolean = showDialLoudness
    var loudnessGatingMode: Int
        get() = loudnessGatingModePref.value
        set(value) { loudnessGatingModePref.value = value }
    var showLevelMeter: Boolean
        get() = showLevelMeterPref.value
        set(value) { showLevelMeterPref.value = value }
    var showLabels: Boolean
        get() = showLabelsPref.value
        set(value) { showLabelsPref.value = value }
    var showPhaseMeter: Boolean
        get() = showPhaseMeterPref.value
        set(value) { showPhaseMeterPref.value = value }
    var showPhaseMeterText: Boolean
        get() = showPhaseMeterTextPref.value
        set(value) { showPhaseMeterTextPref.value = value }
    var showVectorPhase: Boolean
        get() = showVectorPhasePref.value
        set(value) { showVectorPhasePref.value = value }
    var showCenterPhaseMeter: Boolean
        get() = showCenterPhaseMeterPref.value
        set(value) { showCenterPhaseMeterPref.value = value }
    var showChaName: Boolean
        get() = showChaNamePref.value
        set(value) { showChaNamePref.value = value }
    var vectorLines: Boolean
        get() = vectorLinesPref.value
        set(value) { vectorLinesPref.value = value }
    var colorScheme: Boolean
        get() = colorSchemePref.value
        set(value) { colorSchemePref.value = value }
    var showLtRt: Boolean
        get() = showLtRtPref.value
        set(value) { showLtRtPref.value = value }
    var showScale: Boolean
        get() = showScalePref.value
        set(value) { showScalePref.value = value }
    /**
     * getTrackArrangementOptions offers a choice only for CLASSIC or MODERN style in Surround or
     * Surround7; at other times the value is kept but not offered.
     */
    var trackArrangement: LoudnessStandard
        get() = trackArrangementPref.value
        set(value) { trackArrangementPref.value = value }
    var dialPercentView: Boolean
        get() = dialPercentViewPref.value
        set(value) { dialPercentViewPref.value = value }
    var dialIntegratedView: Boolean
        get() = dialIntegratedViewPref.value
        set(value) { dialIntegratedViewPref.value = value }
    var dialMomentaryView: Boolean
        get() = dialMomentaryViewPref.value
        set(value) { dialMomentaryViewPref.value = value }
    var loudnessIntegratedView: Boolean
        get() = loudnessIntegratedViewPref.value
        set(value) { loudnessIntegratedViewPref.value = value }
    var loudnessRangeView: Boolean
        get() = loudnessRangeViewPref.value
        set(value) { loudnessRangeViewPref.value = value }
    var loudnessMomentaryView: Boolean
        get() = loudnessMomentaryViewPref.value
        set(value) { loudnessMomentaryViewPref.value = value }
    var showTruePeak: Boolean
        get() = showTruePeakPref.value
        set(value) { showTruePeakPref.value = value }
    var leqMomentaryView: Boolean
        get() = leqMomentaryViewPref.value
        set(value) { leqMomentaryViewPref.value = value }
    var leqIntegratedView: Boolean
        get() = leqIntegratedViewPref.value
        set(value) { leqIntegratedViewPref.value = value }
    var showLeq: Boolean
        get() = showLeqPref.value
        set(value) { showLeqPref.value = value }
    var leqMode: Int
        get() = leqModePref.value
        set(value) { leqModePref.value = value }
    var sessionMeterToggle: Boolean
        get() = sessionMeterTogglePref.value
        set(value) { sessionMeterTogglePref.value = value }
    /**
     * A plain write here does not run onMeterOptionChanged; applyMeterOption writes and then runs
     * the coupling.
     */
    var meterOption: MeterOption
        get() = meterOptionPref.value
        set(value) { meterOptionPref.value = value }
    /**
     * A plain write does not run onMeterModeChanged; use applyMeterMode, applyAtmosFormat or
     * applySurroundFormat to have the Mono phase rule applied.
     */
    var meterMode: ChannelLayout
        get() = meterModePref.value
        set(value) { meterModePref.value = value }
    fun getChannelLayout(): ChannelLayout = meterMode
    /**
     * The private setter means only applyAtmosFormat, applyDetectedFormat and loadSettings change
     * this value.
     */
    var atmosFormat: AtmosRenderMode
        get() = atmosFormatPref.value
        private set(value) { atmosFormatPref.value = value }
    /**
     * Changed only by applySurroundFormat, onMeterStyleChanged, applyDetectedFormat and
     * loadSettings, since the setter is private.
     */
    var surroundFormat: MeterLayout
        get() = surroundFormatPref.value
        private set(value) { surroundFormatPref.value = value }

    /** Bumped whenever the active channel format changes. */
    var layoutRevision: Int
        get() = layoutRevisionPref.value
        set(value) { layoutRevisionPref.value = value }
    var meterSlabels: MeterScale
        get() = meterSlabelsPref.value
        set(value) { meterSlabelsPref.value = value }
    /**
     * Another name for meterSlabels; reading or writing either one uses the same holder, and
     * neither runs onMeterSlabelsChanged.
     */
    var meterScale: MeterScale
        get() = meterSlabels
        set(value) { meterSlabels = value }
    var meterStereoSource: StereoPair
        get() = meterStereoSourcePref.value
        set(value) { meterStereoSourcePref.value = value }
    /**
     * Another name for meterStereoSource, backed by the same holder.
     */
    var stereoPair: StereoPair
        get() = meterStereoSource
        set(value) { meterStereoSource = value }
    var meterStyle: MeterStyle
        get() = meterStylePref.value
        set(value) { meterStylePref.value = value }
    var meterSpectroSource: ChannelPreset
        get() = meterSpectroSourcePref.value
        set(value) { meterSpectroSourcePref.value = value }
    /**
     * If this is set to the current meterStyle, the next onMeterStyleChanged call sees no change
     * and returns early.
     */
    var previousMeterStyle: MeterStyle?
        get() = previousMeterStylePref.value
        set(value) { previousMeterStylePref.value = value }
    /**
     * Private setter: applyGonioScopeMode is the path that also tells MeterUdpClient. loadSettings
     * writes the holder directly and does not notify the client.
     */
    var gonioScopeMode: ScopeMode
        get() = scopeModePref.value
        private set(value) { scopeModePref.value = value }
    var showSmoothed: Boolean
        get() = showSmoothedPref.value
        set(value) { showSmoothedPref.value = value }
    var spectrumGrid: Boolean
        get() = spectrumGridPref.value
        set(value) { spectrumGridPref.value = value }
    /**
     * Defaults to 0.9 and is stored as given; no range is enforced here.
     */
    var smoothingFactor: Double
        get() = smoothingFactorPref.value
        set(value) { smoothingFactorPref.value = value }
    /**
     * Exposed as Float over the float holder; saveSettings stores it as a JSON number.
     */
    var spectrumOffset: Float
        get() = spectrumOffsetPref.floatValue
        set(value) { spectrumOffsetPref.floatValue = value }
    var spectrumAutoLevel: Boolean
        get() = spectrumAutoLevelPref.value
        set(value) { spectrumAutoLevelPref.value = value }
    var spectrumGradient: SpectrumGradient
        get() = spectrumGradientPref.value
        set(value) { spectrumGradientPref.value = value }
    /**
     * Defaults to 2.5 and is saved and loaded as a Double.
     */
    var peakHoldTime: Double
        get() = peakHoldTimePref.value
        set(value) { peakHoldTimePref.value = value }
    var infinitePeakHold: Boolean
        get() = infinitePeakHoldPref.value
        set(value) { infinitePeakHoldPref.value = value }
    var showPeakHold: Boolean
        get() = showPeakHoldPref.value
        set(value) { showPeakHoldPref.value = value }

    /**
     * An index outside the list gets a one-based fallback name. For example, index 16 on the
     * sixteen-entry list gives "Ch17", and index -1 gives "Ch0".
     */
    fun getChannelLabel(index: Int): String {
        return if (index >= 0 && index < channelLabels.size) channelLabels[index] else "Ch${index + 1}"
    }

    /**
     * The same lookup as getChannelLabel, under the name other views call.
     */
    fun getLabelFor(index: Int): String = getChannelLabel(index)

    /**
     * Prefers the short alias while a label is unchanged. Index 4 with label "Lss" gives "Ls", but
     * if the user renamed it to "Sur L" it gives "Sur L". An index out of range gives the same
     * "Ch" fallback as getChannelLabel.
     */
    fun getChannelNameFor(index: Int): String {
        if (index < 0 || index >= channelLabels.size) return "Ch${index + 1}"
        val label = channelLabels[index]
        if (label == channelNames[index]) {
            channelNameAliases[label]?.let { return it }
        }
        return label
    }

    /**
     * Backed by a nullable holder that starts as null.
     */
    var noticeText: String?
        get() = noticeTextPref.value
        set(value) { noticeTextPref.value = value }

    /**
     * Lets outside code stop all four handlers from reacting. The flag must be set back to false
     * afterwards, or every handler keeps returning at its first line.
     */
    fun setRestoringSettings(value: Boolean) {
        restoringSettings = value
    }

    /**
     * The setLast* methods move a handler's baseline. Setting one to the current value makes the
     * next handler call see no change; setting it to another value makes the handler treat the
     * current value as a transition from that one.
     */
    fun setLastMeterSlabels(value: MeterScale?) {
        lastMeterSlabels = value
    }

    fun setLastMeterOption(value: MeterOption?) {
        lastMeterOption = value
    }

    fun setLastMeterMode(value: ChannelLayout?) {
        lastMeterMode = value
    }

    var lastPrefsSection: SettingsPage
        get() = lastPrefsSectionPref.value
        set(value) { lastPrefsSectionPref.value = value }

    /**
     * Writes the whole settings file, but only when the page actually changes, so reselecting the
     * open page does no disk work.
     */
    fun selectPrefsSection(value: SettingsPage) {
        if (lastPrefsSection == value) return
        lastPrefsSection = value
        saveSettings()
    }

    /**
     * Runs after meterStyle has been written. It picks a channel layout the new style can show,
     * and on entering VU it snapshots and forces the scale, option, peak hold and surround format.
     * On leaving VU it restores them from the snapshot. It then aligns the scale and option
     * trackers so the other handlers do not treat these forced values as user changes.
     */
    fun onMeterStyleChanged() {
        // Returns while a load or another handler is writing, so the writes below do not start a
        // second coupling pass.
        if (restoringSettings) return
        // Returns when the style has not changed since the last call, the last load or init.
        if (previousMeterStyle == meterStyle) return
        // Set before the first write; the finally block clears it even if a step throws.
        restoringSettings = true
        try {
            // When no earlier style is known, the old style is taken to be the new one, so neither
            // VU transition fires and only the MODERN Mono rule below can change the mode.
            val oldStyle = previousMeterStyle ?: meterStyle
            previousMeterStyle = meterStyle
            // Captured before targetMode rewrites meterMode, so the VU snapshot records the layout
            // and surround format the user had before entering VU.
            val savedMode = meterMode
            val savedSurround = surroundFormat
            val newStyle = meterStyle
            val currentMode = meterMode
            // On entering VU the layout is narrowed to one that VU offers. For example, CLASSIC in
            // Atmos9 switching to VU gives Surround, Stereo stays Stereo, and Mono or Mix gives
            // Mix.
            val targetMode = if (newStyle == MeterStyle.VU && oldStyle != MeterStyle.VU) {
                when (currentMode) {
                    ChannelLayout.Stereo -> ChannelLayout.Stereo
                    ChannelLayout.Surround, ChannelLayout.Surround7, ChannelLayout.Atmos, ChannelLayout.Atmos9 -> ChannelLayout.Surround
                    else -> ChannelLayout.Mix
                }
            } else if (oldStyle == MeterStyle.VU && newStyle != MeterStyle.VU) {
                // Leaving VU first lands on Surround; the restore branch below then puts back the
                // pre-VU layout when a snapshot exists.
                ChannelLayout.Surround
            } else if (newStyle == MeterStyle.MODERN) {
                // MODERN has no Mono in its allowed list, so it moves up to Surround.
                when (currentMode) {
                    // For example, CLASSIC in Mono switching to MODERN gives Surround; every other
                    // layout is kept.
                    ChannelLayout.Mono -> ChannelLayout.Surround
                    else -> currentMode
                }
            } else {
                // Any other style change keeps the current layout.
                currentMode
            }
            // lastMeterMode is updated together with meterMode so a later onMeterModeChanged call
            // does not treat this as a user change and take a Mono phase snapshot.
            if (meterMode != targetMode) {
                meterMode = targetMode
                lastMeterMode = targetMode
            }
            if (meterStyle == MeterStyle.VU && oldStyle != MeterStyle.VU) {
                // Only the first entry into VU fills the snapshot, so values forced while in VU
                // never replace the user's originals.
                if (meterStyleSnapshot == null) {
                    meterStyleSnapshot = MeterStyleSnapshot(meterSlabels, meterOption, showPeakHold, infinitePeakHold, savedMode, savedSurround)
                }
                meterSlabels = MeterScale.VU
                meterOption = MeterOption.AVERAGE
                showPeakHold = false
                infinitePeakHold = false
                // In VU style this list is just F51, so any other surround format is replaced
                // below.
                val formats = getSurroundFormats()
                if (!formats.contains(surroundFormat)) {
                    // For example, entering VU with F71 sets F51 and moves meterMode to F51's
                    // channel layout. The layout revision is bumped only when the format actually
                    // changes.
                    formats.firstOrNull()?.let { format ->
                        surroundFormat = format
                        meterMode = format.channelLayout
                        lastMeterMode = format.channelLayout
                        layoutRevision++
                    }
                }
            } else if (oldStyle == MeterStyle.VU && meterStyle != MeterStyle.VU) {
                // Puts back every value saved on entering VU, including the layout and surround
                // format captured before targetMode was chosen.
                val saved = meterStyleSnapshot
                if (saved != null) {
                    meterSlabels = saved.meterSlabels
                    meterOption = saved.meterOption
                    showPeakHold = saved.showPeakHold
                    infinitePeakHold = saved.infinitePeakHold
                    meterMode = saved.meterMode
                    lastMeterMode = saved.meterMode
                    surroundFormat = saved.surroundFormat
                } else {
                    // Runs when no snapshot exists, for example after a load that started in VU
                    // style, because meterStyleSnapshot is never written to the file.
                    meterMode = ChannelLayout.Surround
                    surroundFormat = MeterLayout.F51
                }
                // Applied after the restore, so leaving VU always ends with option ALL whatever
                // option was saved.
                meterOption = MeterOption.ALL
                meterStyleSnapshot = null
            }
            // Syncing these trackers means that VU scale and AVERAGE forced above do not make a
            // later onMeterSlabelsChanged or onMeterOptionChanged call take its own snapshot.
            lastMeterSlabels = meterSlabels
            lastMeterOption = meterOption
        } finally {
            restoringSettings = false
        }
    }

    /**
     * Couples the scale to the option and peak hold. Entering the VU scale forces AVERAGE and
     * turns peak hold off, and leaving it restores them. The restore happens only when the style
     * is not VU; while the style is VU the snapshot is kept for later.
     */
    fun onMeterSlabelsChanged() {
        if (restoringSettings) return
        // No change since the last call, the last load or init, so there is nothing to couple.
        if (lastMeterSlabels == meterSlabels) return
        restoringSettings = true
        try {
            // With no tracker, the old scale is taken to be the current one, so neither branch
            // below fires.
            val oldSlabels = lastMeterSlabels ?: meterSlabels
            lastMeterSlabels = meterSlabels
            if (meterSlabels == MeterScale.VU && oldSlabels != MeterScale.VU) {
                if (meterSlabelsSnapshot == null) {
                    meterSlabelsSnapshot = MeterSlabelsSnapshot(meterOption, showPeakHold, infinitePeakHold)
                }
                meterOption = MeterOption.AVERAGE
                showPeakHold = false
                infinitePeakHold = false
            } else if (oldSlabels == MeterScale.VU && meterSlabels != MeterScale.VU && meterStyle != MeterStyle.VU) {
                // This branch needs a non-VU style, so in VU style a move off the VU scale leaves
                // the snapshot in place and keeps the forced option.
                meterSlabelsSnapshot?.let { saved ->
                    meterOption = saved.meterOption
                    showPeakHold = saved.showPeakHold
                    infinitePeakHold = saved.infinitePeakHold
                }
                meterSlabelsSnapshot = null
            }
            // The option tracker is synced to the option forced here, so onMeterOptionChanged does
            // not see AVERAGE as a fresh user change.
            lastMeterOption = meterOption
        } finally {
            restoringSettings = false
        }
    }

    /**
     * Does nothing when the mode is unchanged. Otherwise it stores the mode and then sends it
     * through MeterUdpClient, so the stored value and the one sent to the client match.
     */
    fun applyGonioScopeMode(mode: ScopeMode) {
        if (gonioScopeMode == mode) return
        gonioScopeMode = mode
        MeterUdpClient.setGoniometerScopeMode(mode)
    }

    /**
     * Entering AVERAGE snapshots and hides peak hold and infinite peak hold; leaving AVERAGE
     * restores them from the snapshot and clears it.
     */
    fun onMeterOptionChanged() {
        if (restoringSettings) return
        if (lastMeterOption == meterOption) return
        restoringSettings = true
        try {
            val oldOption = lastMeterOption ?: meterOption
            lastMeterOption = meterOption
            // For example, with peak hold on, switching from ALL to AVERAGE saves (true, false)
            // and turns both flags off; switching back turns peak hold on again.
            if (meterOption == MeterOption.AVERAGE && oldOption != MeterOption.AVERAGE) {
                if (meterOptionSnapshot == null) {
                    meterOptionSnapshot = MeterOptionSnapshot(showPeakHold, infinitePeakHold)
                }
                showPeakHold = false
                infinitePeakHold = false
            } else if (oldOption == MeterOption.AVERAGE && meterOption != MeterOption.AVERAGE) {
                // Restores only when a snapshot exists; the snapshot is cleared in any case when
                // leaving AVERAGE.
                meterOptionSnapshot?.let { saved ->
                    showPeakHold = saved.showPeakHold
                    infinitePeakHold = saved.infinitePeakHold
                }
                meterOptionSnapshot = null
            }
        } finally {
            restoringSettings = false
        }
    }

    /**
     * Entering Mono saves the three phase display flags and turns them off; leaving Mono restores
     * them from the snapshot and clears it.
     */
    fun onMeterModeChanged() {
        if (restoringSettings) return
        if (lastMeterMode == meterMode) return
        restoringSettings = true
        try {
            val oldMode = lastMeterMode ?: meterMode
            lastMeterMode = meterMode
            if (meterMode == ChannelLayout.Mono && oldMode != ChannelLayout.Mono) {
                if (meterModeSnapshot == null) {
                    meterModeSnapshot = MeterModeSnapshot(showPhaseMeter, showPhaseMeterText, showVectorPhase)
                }
                showPhaseMeter = false
                showPhaseMeterText = false
                showVectorPhase = false
            } else if (oldMode == ChannelLayout.Mono && meterMode != ChannelLayout.Mono) {
                // With no snapshot, leaving Mono leaves the phase flags as they are.
                meterModeSnapshot?.let { saved ->
                    showPhaseMeter = saved.showPhaseMeter
                    showPhaseMeterText = saved.showPhaseMeterText
                    showVectorPhase = saved.showVectorPhase
                }
                meterModeSnapshot = null
            }
        } finally {
            restoringSettings = false
        }
    }

    /**
     * The format decides between Atmos9 and Atmos. The layout revision is bumped on every call,
     * even if the format is unchanged, and onMeterModeChanged then runs the Mono rule, for example
     * restoring the phase flags when leaving Mono.
     */
    fun applyAtmosFormat(format: AtmosRenderMode) {
        atmosFormat = format
        meterMode = if (format.isAtmos9) ChannelLayout.Atmos9 else ChannelLayout.Atmos
        layoutRevision++
        onMeterModeChanged()
    }

    /**
     * Picks the requested format only if the current style allows it, otherwise the first allowed
     * one. In VU style a request for F71 becomes F51. The layout revision is bumped on every call.
     */
    fun applySurroundFormat(format: MeterLayout) {
        val formats = getSurroundFormats()
        val chosen = if (formats.contains(format)) format else formats.firstOrNull() ?: format
        surroundFormat = chosen
        meterMode = chosen.channelLayout
        layoutRevision++
        onMeterModeChanged()
    }

    /**
     * Creates the app data directory if it is missing before the file path is built; mkdirs'
     * result is not checked.
     */
    private fun getSettingsFile(): File {
        val appDataDir = AppDataDir.getAppDataDir()
        if (!appDataDir.exists()) {
            appDataDir.mkdirs()
        }
        return File(appDataDir, "UDPMeterAppSettings.json")
    }

    /**
     * Returns an empty object when the file is missing or cannot be read or parsed. In that case
     * saveSettings writes back a root that holds only "appSettings", and any presets are gone from
     * it.
     */
    private fun readSettingsFile(): JSONObject {
        val file = getSettingsFile()
        if (!file.exists()) return JSONObject()
        return try {
            JSONObject(file.readText())
        } catch (e: Exception) {
            JSONObject()
        }
    }

    private fun writeSettingsFile(json: JSONObject) {
        val file = getSettingsFile()
        try {
            file.writeText(json.toString())
        } catch (e: Exception) {
            // Ignore write errors
        }
    }

    /**
     * Only logs a notice when the settings file does not exist; no file is created here.
     */
    fun ensureDefaultSettings() {
        if (!getSettingsFile().exists()) {
            reportSettings("No default settings bundled \u2014 starting with in-code defaults.")
        }
    }

    /**
     * Reads the file and overwrites each setting whose key is present and parseable, with
     * restoringSettings set so no handler reacts. The finally block then makes the loaded values
     * the handlers' new baseline, so none of them is treated as a change.
     */
    fun loadSettings() {
        restoringSettings = true
        try {
            val root = readSettingsFile()
            // Settings may sit under "appSettings" or at the root; optJSONObject with a null
            // default yields null when the key is absent or is not an object.
            val nested = root.optJSONObject("appSettings", null)
            val source = nested ?: root
            // The early return still passes through finally, which re-syncs the trackers and
            // clears restoringSettings.
            if (source.length() == 0) {
                reportSettings("No saved settings found.")
                return
            }

            JsonFields.optString(source, "unicastHost")?.let { unicastHost = it }
            JsonFields.optString(source, "lastConnectedServerID")?.let { lastConnectedServerId = it }
            // The current value is the fallback, so a key with a wrong type leaves the setting as
            // it was.
            if (source.has("lastLocalShmemPort")) lastLocalShmemPort = source.optInt("lastLocalShmemPort", lastLocalShmemPort)
            if (source.has("debugConn")) debugConn = source.optBoolean("debugConn", debugConn)
            if (source.has("halfRefreshRate")) halfRefreshRate = source.optBoolean("halfRefreshRate", halfRefreshRate)
            if (source.has("thirdRefreshRate")) thirdRefreshRate = source.optBoolean("thirdRefreshRate", thirdRefreshRate)
            if (source.has("unicastPort")) unicastPort = source.optInt("unicastPort", unicastPort)
            if (source.has("textSize")) textSize = source.optDouble("textSize", textSize)
            if (source.has("showLoudness")) showLoudness = source.optBoolean("showLoudness", showLoudness)
            if (source.has("alwaysOnTop")) alwaysOnTop = source.optBoolean("alwaysOnTop", alwaysOnTop)
            if (source.has("showTimecode")) showTimecode = source.optBoolean("showTimecode", showTimecode)
            if (source.has("studioName")) studioName = source.optString("studioName", studioName)
            if (source.has("autoFormat")) autoFormat = source.optBoolean("autoFormat", autoFormat)
            if (source.has("showDialLoudness")) showDialLoudness = source.optBoolean("showDialLoudness", showDialLoudness)
            if (source.has("dialPercentView")) dialPercentView = source.optBoolean("dialPercentView", dialPercentView)
            if (source.has("dialIntegratedView")) dialIntegratedView = source.optBoolean("dialIntegratedView", dialIntegratedView)
            if (source.has("dialMomentaryView")) dialMomentaryView = source.optBoolean("dialMomentaryView", dialMomentaryView)
            if (source.has("loudnessIntegratedView")) loudnessIntegratedView = source.optBoolean("loudnessIntegratedView", loudnessIntegratedView)
            if (source.has("loudnessRangeView")) loudnessRangeView = source.optBoolean("loudnessRangeView", loudnessRangeView)
            if (source.has("loudnessMomentaryView")) loudnessMomentaryView = source.optBoolean("loudnessMomentaryView", loudnessMomentaryView)
            if (source.has("showTruePeak")) showTruePeak = source.optBoolean("showTruePeak", showTruePeak)
            if (source.has("showLeq")) showLeq = source.optBoolean("showLeq", showLeq)
            if (source.has("leqMode")) leqMode = source.optInt("leqMode", leqMode)
            if (source.has("leqIntegratedView")) leqIntegratedView = source.optBoolean("leqIntegratedView", leqIntegratedView)
            if (source.has("leqMomentaryView")) leqMomentaryView = source.optBoolean("leqMomentaryView", leqMomentaryView)
            if (source.has("loudnessGatingMode")) loudnessGatingMode = source.optInt("loudnessGatingMode", loudnessGatingMode)
            if (source.has("histoEbuMode")) histoEbuMode = source.optInt("histoEbuMode", histoEbuMode)
            if (source.has("histoAtscMode")) histoAtscMode = source.optInt("histoAtscMode", histoAtscMode)
            if (source.has("histoMomMode")) histoMomMode = source.optInt("histoMomMode", histoMomMode)
            if (source.has("histoWindowSec")) histoWindowSec = source.optDouble("histoWindowSec", histoWindowSec)
            if (source.has("userTargetLUFS")) userTargetLUFS = source.optDouble("userTargetLUFS", userTargetLUFS)
            JsonFields.optString(source, "userTargetLabel")?.let { userTargetLabel = it }
            if (source.has("histoHalfSpan")) histoHalfSpan = source.optInt("histoHalfSpan", histoHalfSpan)
            if (source.has("histoEbuHistoMode")) histoEbuHistoMode = source.optInt("histoEbuHistoMode", histoEbuHistoMode)
            if (source.has("histoAtscHistoMode")) histoAtscHistoMode = source.optInt("histoAtscHistoMode", histoAtscHistoMode)
            if (source.has("showHistoCheckmarks")) showHistoCheckmarks = source.optBoolean("showHistoCheckmarks", showHistoCheckmarks)
            if (source.has("showLevelMeter")) showLevelMeter = source.optBoolean("showLevelMeter", showLevelMeter)
            if (source.has("showLabels")) showLabels = source.optBoolean("showLabels", showLabels)
            if (source.has("showPhaseMeter")) showPhaseMeter = source.optBoolean("showPhaseMeter", showPhaseMeter)
            if (source.has("showPhaseMeterText")) showPhaseMeterText = source.optBoolean("showPhaseMeterText", showPhaseMeterText)
            if (source.has("showVectorPhase")) showVectorPhase = source.optBoolean("showVectorPhase", showVectorPhase)
            if (source.has("showCenterPhaseMeter")) showCenterPhaseMeter = source.optBoolean("showCenterPhaseMeter", showCenterPhaseMeter)
            if (source.has("showChaName")) showChaName = source.optBoolean("showChaName", showChaName)
            if (source.has("vectorLines")) vectorLines = source.optBoolean("vectorLines", vectorLines)
            if (source.has("colorScheme")) colorScheme = source.optBoolean("colorScheme", colorScheme)
            if (source.has("showLtRt")) showLtRt = source.optBoolean("showLtRt", showLtRt)
            if (source.has("showScale")) showScale = source.optBoolean("showScale", showScale)

            // The enum settings are matched by id through each type's lookup; an unknown id gives
            // null and the setting keeps its value. meterStyle is written directly, without
            // onMeterStyleChanged.
            JsonFields.optString(source, "meterStyle")?.let { style ->
                MeterStyle.fromName(style)?.let { meterStyle = it }
            }
            JsonFields.optString(source, "trackArrangement")?.let { layout ->
                LoudnessStandard.findStyle(layout)?.let { trackArrangement = it }
            }
            JsonFields.optString(source, "meterOption")?.let { option ->
                MeterOption.find(option)?.let { meterOption = it }
            }
            // meterMode, atmosFormat and surroundFormat are loaded independently; no check here
            // ties the loaded mode to the loaded formats.
            JsonFields.optString(source, "meterMode")?.let { layout ->
                ChannelLayout.find(layout)?.let { meterMode = it }
            }
            JsonFields.optString(source, "atmosFormat")?.let { savedAtmos ->
                val format = AtmosRenderMode.entries.firstOrNull { it.id == savedAtmos }
                format?.let { atmosFormat = it }
            }
            JsonFields.optString(source, "surroundFormat")?.let { savedSurround ->
                val format = MeterLayout.entries.firstOrNull { it.id == savedSurround }
                format?.let { surroundFormat = it }
            }
            JsonFields.optString(source, "meterSlabels")?.let { labels ->
                MeterScale.scalesFor(labels)?.let { meterSlabels = it }
            }
            JsonFields.optString(source, "meterStereoSource")?.let { stereoSource ->
                StereoPair.findByName(stereoSource)?.let { meterStereoSource = it }
            }
            JsonFields.optString(source, "gonioScopeMode")?.let { savedScopeMode ->
                val mode = ScopeMode.entries.firstOrNull { it.id == savedScopeMode }
                mode?.let { gonioScopeMode = it }
            }
            // The spectrum source is stored as an integer index; an index that fromIndex does not
            // recognise leaves the current preset.
            if (source.has("meterSpectroSource")) {
                ChannelPreset.fromIndex(source.optInt("meterSpectroSource", 0))?.let { meterSpectroSource = it }
            }
            JsonFields.optString(source, "lastPrefsSection")?.let { section ->
                SettingsPage.findById(section)?.let { lastPrefsSection = it }
            }
            if (source.has("peakHoldTime")) peakHoldTime = source.optDouble("peakHoldTime", peakHoldTime)
            if (source.has("infinitePeakHold")) infinitePeakHold = source.optBoolean("infinitePeakHold", infinitePeakHold)
            if (source.has("showPeakHold")) showPeakHold = source.optBoolean("showPeakHold", showPeakHold)
            if (source.has("smoothingFactor")) smoothingFactor = source.optDouble("smoothingFactor", smoothingFactor)
            if (source.has("spectrumOffset")) spectrumOffset = source.optDouble("spectrumOffset", spectrumOffset.toDouble()).toFloat()
            if (source.has("showSmoothed")) showSmoothed = source.optBoolean("showSmoothed", showSmoothed)
            if (source.has("spectrumGrid")) spectrumGrid = source.optBoolean("spectrumGrid", spectrumGrid)
            if (source.has("spectrumAutoLevel")) spectrumAutoLevel = source.optBoolean("spectrumAutoLevel", spectrumAutoLevel)
            JsonFields.optString(source, "spectrumGradientPreset")?.let { preset ->
                SpectrumGradient.findGradientByName(preset)?.let { spectrumGradient = it }
            }

            // A missing array, or one whose length is not sixteen, leaves the current labels
            // untouched; a matching one replaces the whole list in order.
            val savedLabels = source.optJSONArray("channelLabels", null)
            if (savedLabels != null && savedLabels.length() == channelNames.size) {
                channelLabels.clear()
                for (i in 0 until savedLabels.length()) {
                    channelLabels.add(savedLabels.getString(i))
                }
            }

            // The snap_ fields are read only when the active flag is true; saveSettings writes
            // them every time but sets the flag false when no snapshot exists.
            if (source.optBoolean("snap_loudnessActive", false)) {
                snapshot = LoudnessSnapshot(
                    showDialLoudness = source.optBoolean("snap_showDialLoudness", showDialLoudness),
                    loudnessGatingMode = source.optInt("snap_loudnessGatingMode", loudnessGatingMode),
                    dialPercentView = source.optBoolean("snap_dialPercentView", dialPercentView),
                    dialIntegratedView = source.optBoolean("snap_dialIntegratedView", dialIntegratedView),
                    dialMomentaryView = source.optBoolean("snap_dialMomentaryView", dialMomentaryView),
                    loudnessIntegratedView = source.optBoolean("snap_loudnessIntegratedView", loudnessIntegratedView),
                    loudnessRangeView = source.optBoolean("snap_loudnessRangeView", loudnessRangeView),
                    loudnessMomentaryView = source.optBoolean("snap_loudnessMomentaryView", loudnessMomentaryView),
                    showLeq = source.optBoolean("snap_showLeq", showLeq),
                    leqMode = source.optInt("snap_leqMode", leqMode),
                    leqIntegratedView = source.optBoolean("snap_leqIntegratedView", leqIntegratedView),
                    leqMomentaryView = source.optBoolean("snap_leqMomentaryView", leqMomentaryView)
                )
            }

            // Uses root rather than source, so preset names come from the file's top-level keys
            // even when the settings are nested.
            refreshPresetNames(root)
            reportSettings("Settings loaded.")
        } finally {
            // Runs on every path. Clearing the guard first and then aligning all four trackers to
            // the loaded values means the next handler call compares against what was loaded.
            restoringSettings = false
            previousMeterStyle = meterStyle
            lastMeterSlabels = meterSlabels
            lastMeterOption = meterOption
            lastMeterMode = meterMode
        }
    }

    /**
     * Builds a fresh "appSettings" section from every persisted property. It then re-reads the
     * file and replaces only that key, so preset entries at the root survive the write.
     */
    fun saveSettings() {
        val section = JSONObject()
        section.put("unicastHost", unicastHost as Any)
        section.put("lastConnectedServerID", lastConnectedServerId as Any)
        section.put("lastLocalShmemPort", lastLocalShmemPort)
        section.put("debugConn", debugConn)
        section.put("halfRefreshRate", halfRefreshRate)
        section.put("thirdRefreshRate", thirdRefreshRate)
        section.put("unicastPort", unicastPort)
        section.put("textSize", textSize)
        section.put("showLoudness", showLoudness)
        section.put("alwaysOnTop", alwaysOnTop)
        section.put("showTimecode", showTimecode)
        section.put("studioName", studioName as Any)
        section.put("autoFormat", autoFormat)
        section.put("showDialLoudness", showDialLoudness)
        section.put("dialPercentView", dialPercentView)
        section.put("dialIntegratedView", dialIntegratedView)
        section.put("dialMomentaryView", dialMomentaryView)
        section.put("loudnessIntegratedView", loudnessIntegratedView)
        section.put("loudnessRangeView", loudnessRangeView)
        section.put("loudnessMomentaryView", loudnessMomentaryView)
        section.put("showTruePeak", showTruePeak)
        section.put("showLeq", showLeq)
        section.put("leqMode", leqMode)
        section.put("leqIntegratedView", leqIntegratedView)
        section.put("leqMomentaryView", leqMomentaryView)
        section.put("loudnessGatingMode", loudnessGatingMode)
        section.put("histoEbuMode", histoEbuMode)
        section.put("histoAtscMode", histoAtscMode)
        section.put("histoMomMode", histoMomMode)
        section.put("histoWindowSec", histoWindowSec)
        section.put("userTargetLUFS", userTargetLUFS)
        section.put("userTargetLabel", userTargetLabel as Any)
        section.put("histoHalfSpan", histoHalfSpan)
        section.put("histoEbuHistoMode", histoEbuHistoMode)
        section.put("histoAtscHistoMode", histoAtscHistoMode)
        section.put("showHistoCheckmarks", showHistoCheckmarks)
        section.put("showLevelMeter", showLevelMeter)
        section.put("showLabels", showLabels)
        section.put("showPhaseMeter", showPhaseMeter)
        section.put("showPhaseMeterText", showPhaseMeterText)
        section.put("showVectorPhase", showVectorPhase)
        section.put("showCenterPhaseMeter", showCenterPhaseMeter)
        section.put("showChaName", showChaName)
        section.put("vectorLines", vectorLines)
        section.put("colorScheme", colorScheme)
        section.put("showLtRt", showLtRt)
        section.put("showScale", showScale)
        section.put("meterStyle", meterStyle.id as Any)
        section.put("trackArrangement", trackArrangement.id as Any)
        section.put("meterOption", meterOption.id as Any)
        section.put("meterMode", meterMode.id as Any)
        section.put("atmosFormat", atmosFormat.id as Any)
        section.put("surroundFormat", surroundFormat.id as Any)
        section.put("meterSlabels", meterSlabels.id as Any)
        section.put("meterStereoSource", meterStereoSource.id as Any)
        section.put("gonioScopeMode", gonioScopeMode.id as Any)
        section.put("meterSpectroSource", meterSpectroSource.index)
        section.put("lastPrefsSection", lastPrefsSection.id as Any)
        section.put("peakHoldTime", peakHoldTime)
        section.put("infinitePeakHold", infinitePeakHold)
        section.put("showPeakHold", showPeakHold)
        section.put("smoothingFactor", smoothingFactor)
        section.put("spectrumOffset", spectrumOffset)
        section.put("showSmoothed", showSmoothed)
        section.put("spectrumGrid", spectrumGrid)
        section.put("spectrumAutoLevel", spectrumAutoLevel)
        section.put("spectrumGradientPreset", spectrumGradient.id as Any)

        // Read once so every snap_ field comes from the same snapshot. With no snapshot, the
        // current values are written as placeholders.
        val cachedSnapshot = snapshot
        section.put("snap_showDialLoudness", cachedSnapshot?.showDialLoudness ?: showDialLoudness)
        section.put("snap_loudnessGatingMode", cachedSnapshot?.loudnessGatingMode ?: loudnessGatingMode)
        section.put("snap_dialPercentView", cachedSnapshot?.dialPercentView ?: dialPercentView)
        section.put("snap_dialIntegratedView", cachedSnapshot?.dialIntegratedView ?: dialIntegratedView)
        section.put("snap_dialMomentaryView", cachedSnapshot?.dialMomentaryView ?: dialMomentaryView)
        section.put("snap_loudnessIntegratedView", cachedSnapshot?.loudnessIntegratedView ?: loudnessIntegratedView)
        section.put("snap_loudnessRangeView", cachedSnapshot?.loudnessRangeView ?: loudnessRangeView)
        section.put("snap_loudnessMomentaryView", cachedSnapshot?.loudnessMomentaryView ?: loudnessMomentaryView)
        section.put("snap_showLeq", cachedSnapshot?.showLeq ?: showLeq)
        section.put("snap_leqMode", cachedSnapshot?.leqMode ?: leqMode)
        section.put("snap_leqMomentaryView", cachedSnapshot?.leqMomentaryView ?: leqMomentaryView)
        section.put("snap_leqIntegratedView", cachedSnapshot?.leqIntegratedView ?: leqIntegratedView)
        // Tells loadSettings whether to rebuild the loudness snapshot; with false, the snap_
        // values above are ignored on load.
        section.put("snap_loudnessActive", cachedSnapshot != null)
        // Saved as a JSON array of the sixteen labels, the shape loadSettings requires to restore
        // them.
        section.put("channelLabels", JSONArray(channelLabels) as Any)

        // Read-modify-write: the other root keys are kept. If the file cannot be parsed, this
        // starts from an empty object.
        val root = readSettingsFile()
        root.put("appSettings", section as Any)
        writeSettingsFile(root)
    }

    /** Collects the root keys other than the app settings section, sorted. */
    fun refreshPresetNames(root: JSONObject) {
        // The keys are sorted in plain string order, so a root with "b", "appSettings" and "a"
        // gives the list "a", "b".
        val keys = root.keys().asSequence().filter { it != "appSettings" }.sorted().toList()
        presetNames.clear()
        presetNames.addAll(keys)
    }

    /**
     * The whole root, settings section and presets together, as the preset extensions use it.
     */
    fun readSettingsRoot(): JSONObject = readSettingsFile()

    /**
     * Replaces the whole file with the given object, so the object must still hold "appSettings"
     * if the settings are to survive.
     */
    fun saveSettingsObject(json: JSONObject) = writeSettingsFile(json)

    /**
     * Settings messages go to MeterState's log.
     */
    fun reportSettings(message: String) {
        MeterState.log(message)
    }

    /**
     * Runs only when autoFormat is on. It maps a detected stream format to an Atmos or surround
     * format and a channel layout, and falls back to a layout the current style allows. The
     * formats are updated before the UNKNOWN early return, so they stay changed even when no
     * layout follows.
     */
    fun applyDetectedFormat(format: DetectedFormat) {
        if (!autoFormat) return
        val atmos = when (format) {
            DetectedFormat.ATMOS7_0_2 -> AtmosRenderMode.F702
            DetectedFormat.ATMOS7_1_2 -> AtmosRenderMode.F712
            DetectedFormat.ATMOS7_0_4 -> AtmosRenderMode.F704
            DetectedFormat.ATMOS7_1_4 -> AtmosRenderMode.F714
            DetectedFormat.ATMOS9_0_4 -> AtmosRenderMode.F904
            DetectedFormat.ATMOS9_1_4 -> AtmosRenderMode.F914
            DetectedFormat.ATMOS9_0_6 -> AtmosRenderMode.F906
            DetectedFormat.ATMOS9_1_6 -> AtmosRenderMode.F916
            else -> null
        }
        // The revision is bumped only on a real format change.
        if (atmos != null && atmos != atmosFormat) {
            atmosFormat = atmos
            layoutRevision++
        }
        val surround = when (format) {
            DetectedFormat.FILM5_0 -> MeterLayout.F50
            DetectedFormat.FILM5_1 -> MeterLayout.F51
            DetectedFormat.FILM7_0 -> MeterLayout.F70
            DetectedFormat.FILM7_1 -> MeterLayout.F71
            else -> null
        }
        if (surround != null && surround != surroundFormat) {
            surroundFormat = surround
            layoutRevision++
        }
        // UNKNOWN maps to null, which returns from the method at the elvis operator below.
        val layout = when (format) {
            DetectedFormat.STEREO -> ChannelLayout.Stereo
            DetectedFormat.QUAD, DetectedFormat.FILM5_0, DetectedFormat.FILM5_1 -> ChannelLayout.Surround
            DetectedFormat.FILM7_0, DetectedFormat.FILM7_1 -> ChannelLayout.Surround7
            DetectedFormat.ATMOS7_0_2, DetectedFormat.ATMOS7_1_2, DetectedFormat.ATMOS7_0_4, DetectedFormat.ATMOS7_1_4 -> ChannelLayout.Atmos
            DetectedFormat.ATMOS9_0_4, DetectedFormat.ATMOS9_1_4, DetectedFormat.ATMOS9_0_6, DetectedFormat.ATMOS9_1_6 -> ChannelLayout.Atmos9
            DetectedFormat.UNKNOWN -> null
        } ?: return
        // Fall back to the closest smaller layout the current meter style allows
        val target = if (!getAllowedMeterModes().contains(layout)) {
            // Layouts from smallest to largest; the fallback searches downward from the detected
            // layout.
            val order = listOf(
                ChannelLayout.Mono,
                ChannelLayout.Stereo,
                ChannelLayout.Mix,
                ChannelLayout.Surround,
                ChannelLayout.Surround7,
                ChannelLayout.Atmos,
                ChannelLayout.Atmos9
            )
            // A layout not in the list counts as the smallest.
            val index = order.indexOf(layout).let { if (it < 0) 0 else it }
            // For example, VU style with FILM7_1 detected gives Surround7, which VU does not
            // allow; searching Surround7, Surround finds Surround.
            order.subList(0, index + 1).asReversed().firstOrNull { getAllowedMeterModes().contains(it) }
                ?: getAllowedMeterModes().firstOrNull()
                ?: layout
        } else {
            layout
        }
        // lastMeterMode is set along with meterMode, so onMeterModeChanged will not treat this
        // switch as a change and no Mono phase snapshot is taken or restored.
        if (meterMode == target) return
        meterMode = target
        lastMeterMode = target
        layoutRevision++
    }

    /**
     * VU style offers only F51; every other style offers all MeterLayout entries.
     */
    fun getSurroundFormats(): List<MeterLayout> {
        if (meterStyle == MeterStyle.VU) {
            return listOf(MeterLayout.F51)
        }
        return MeterLayout.entries
    }

    /**
     * The layouts listed for the user's choice in each style. SPECTRO and HISTO get an empty list.
     * isAtmosRestricted returns false here, so the branches it guards do not apply.
     */
    fun getMeterModeOptions(): List<ChannelLayout> {
        if (MeterEngine.isAtmosRestricted() && meterStyle == MeterStyle.MODERN) {
            return listOf(ChannelLayout.Surround, ChannelLayout.Surround7)
        }
        if (meterStyle == MeterStyle.MODERN) {
            return listOf(ChannelLayout.Stereo, ChannelLayout.Surround, ChannelLayout.Atmos)
        }
        if (meterStyle == MeterStyle.VU) {
            return listOf(ChannelLayout.Mix, ChannelLayout.Stereo, ChannelLayout.Surround)
        }
        if (meterStyle == MeterStyle.SPECTRO) {
            return emptyList()
        }
        if (meterStyle == MeterStyle.HISTO) {
            return emptyList()
        }
        if (MeterEngine.isAtmosRestricted()) {
            return listOf(ChannelLayout.Mono, ChannelLayout.Stereo, ChannelLayout.Surround, ChannelLayout.Surround7)
        }
        return listOf(ChannelLayout.Mono, ChannelLayout.Stereo, ChannelLayout.Surround, ChannelLayout.Atmos)
    }

    /**
     * A wider set than the menu lists, used by applyDetectedFormat. For example, MODERN accepts
     * Surround7 and Atmos9 from detection although its menu lists only Stereo, Surround and Atmos.
     */
    private fun getAllowedMeterModes(): List<ChannelLayout> {
        if (meterStyle == MeterStyle.MODERN) {
            return listOf(
                ChannelLayout.Stereo,
                ChannelLayout.Surround,
                ChannelLayout.Surround7,
                ChannelLayout.Atmos,
                ChannelLayout.Atmos9
            )
        }
        if (meterStyle == MeterStyle.VU) {
            return listOf(ChannelLayout.Mix, ChannelLayout.Stereo, ChannelLayout.Surround)
        }
        return listOf(
            ChannelLayout.Mono,
            ChannelLayout.Stereo,
            ChannelLayout.Surround,
            ChannelLayout.Surround7,
            ChannelLayout.Atmos,
            ChannelLayout.Atmos9
        )
    }

    /**
     * VU style offers every scale only in Mix layout and otherwise only the VU scale; SPECTRO and
     * HISTO offer none.
     */
    fun getMeterSlabelsOptions(): List<MeterScale> {
        if (meterStyle == MeterStyle.VU && meterMode == ChannelLayout.Mix) {
            return MeterScale.entries
        }
        if (meterStyle == MeterStyle.VU) {
            return listOf(MeterScale.VU)
        }
        if (meterStyle == MeterStyle.SPECTRO) {
            return emptyList()
        }
        if (meterStyle == MeterStyle.HISTO) {
            return emptyList()
        }
        return MeterScale.entries
    }

    /**
     * The VU scale always limits the choice to AVERAGE. For example, VU style with a dBFS scale in
     * Mix offers every option, but the same scale in Stereo offers only AVERAGE.
     */
    fun getMeterOptionOptions(): List<MeterOption> {
        if (meterStyle == MeterStyle.VU) {
            if (meterSlabels == MeterScale.VU) {
                return listOf(MeterOption.AVERAGE)
            }
            if (meterMode == ChannelLayout.Mix) {
                return MeterOption.entries
            }
            return listOf(MeterOption.AVERAGE)
        }
        if (meterStyle == MeterStyle.SPECTRO) {
            return emptyList()
        }
        if (meterStyle == MeterStyle.HISTO) {
            return emptyList()
        }
        if (meterSlabels == MeterScale.VU) {
            return listOf(MeterOption.AVERAGE)
        }
        return MeterOption.entries
    }

    /**
     * Offered only for CLASSIC or MODERN style in Surround or Surround7; for example, MODERN in
     * Atmos returns an empty list.
     */
    fun getTrackArrangementOptions(): List<LoudnessStandard> {
        val surround = meterMode == ChannelLayout.Surround || meterMode == ChannelLayout.Surround7
        val classic = meterStyle == MeterStyle.CLASSIC && surround
        val modern = meterStyle == MeterStyle.MODERN && surround
        if (!classic && !modern) {
            return emptyList()
        }
        return listOf(LoudnessStandard.ITU, LoudnessStandard.SMPTE)
    }

    /** Reads a string setting; null when the key is absent or JSON null. */
    private object JsonFields {
        /**
         * Delegates to getNonEmptyValue; every string read in loadSettings goes through here.
         */
        fun optString(source: JSONObject, key: String): String? = getNonEmptyValue(source, key)
    }

    /** Nothing in this program restricts the Atmos layouts. */
    private object MeterEngine {
        fun isAtmosRestricted(): Boolean = false
    }

    /**
     * Runs after the holders above are created, so the first handler calls compare against the
     * defaults and see no change.
     */
    init {
        previousMeterStyle = meterStyle
        lastMeterSlabels = meterSlabels
        lastMeterOption = meterOption
        lastMeterMode = meterMode
    }
}

/**
 * Holds the three phase display flags that onMeterModeChanged turns off on entering Mono and puts
 * back on leaving it.
 */
private data class MeterModeSnapshot(
    val showPhaseMeter: Boolean,
    val showPhaseMeterText: Boolean,
    val showVectorPhase: Boolean
)

/**
 * Holds the loudness display settings that loadSettings rebuilds from the snap_ keys and
 * saveSettings writes back under the same keys.
 */
private data class LoudnessSnapshot(
    val showDialLoudness: Boolean,
    val loudnessGatingMode: Int,
    val dialPercentView: Boolean,
    val dialIntegratedView: Boolean,
    val dialMomentaryView: Boolean,
    val loudnessIntegratedView: Boolean,
    val loudnessRangeView: Boolean,
    val loudnessMomentaryView: Boolean,
    val showLeq: Boolean,
    val leqMode: Int,
    val leqIntegratedView: Boolean,
    val leqMomentaryView: Boolean
)

// meters: members under the names the meter views call them by
fun AppSettings.getMeterStyle(): MeterStyle = meterStyle
/**
 * A plain write: it does not run onMeterStyleChanged, unlike applyMeterStyle.
 */
fun AppSettings.setMeterStyle(style: MeterStyle) { meterStyle = style }
fun AppSettings.getPreviousMeterStyle(): MeterStyle? = previousMeterStyle
/**
 * Moving the previous style moves onMeterStyleChanged's baseline; see previousMeterStyle.
 */
fun AppSettings.setPreviousMeterStyle(style: MeterStyle?) { previousMeterStyle = style }
fun AppSettings.isAtscEnabled(): Boolean = showDialLoudness
fun AppSettings.isPhaseMeterEnabled(): Boolean = showPhaseMeter
fun AppSettings.getStereoPair(): StereoPair = stereoPair
fun AppSettings.setStereoPair(pair: StereoPair) { stereoPair = pair }
/**
 * The stereo pair version is the layout revision, so any layout change also moves it, and
 * setStereoPairVersion overwrites the revision itself.
 */
fun AppSettings.getStereoPairVersion(): Int = layoutRevision
fun AppSettings.setStereoPairVersion(version: Int) { layoutRevision = version }
/**
 * Read-only here, because atmosFormat's setter is private.
 */
fun AppSettings.getAtmosFormat(): AtmosRenderMode = atmosFormat

// client: no setting turns the server's idle heartbeat off, so it always reaches the meters
fun AppSettings.isHeartbeatIgnored(): Boolean = false

// shell: the forms the window and main screen call
fun AppSettings.instance(): AppSettings = this
fun AppSettings.isAlwaysOnTop(): Boolean = alwaysOnTop
fun AppSettings.meterStyle(): MeterStyle = meterStyle
/**
 * Uses the IP of the server MeterUdpClient currently holds, or falls back to unicastHost when
 * there is none.
 */
fun AppSettings.udpSourceIp(): String = MeterUdpClient.currentServer?.ip ?: unicastHost
// No setting holds a compact or embedded mode; the main screen always uses its full layout.
fun AppSettings.isCompactMode(): Boolean = false
/**
 * Returns false like isCompactMode, since no setting holds this mode either.
 */
fun AppSettings.isEmbeddedMode(): Boolean = false

// loudness: the forms the loudness header calls
fun AppSettings.isMomentaryEnabled(): Boolean = loudnessMomentaryView
fun AppSettings.isIntegratedEnabled(): Boolean = loudnessIntegratedView
fun AppSettings.isRangeEnabled(): Boolean = loudnessRangeView
fun AppSettings.isTruePeakEnabled(): Boolean = showTruePeak
fun AppSettings.isDialMomentaryEnabled(): Boolean = dialMomentaryView
fun AppSettings.isDialIntegratedEnabled(): Boolean = dialIntegratedView
fun AppSettings.isDialPercentEnabled(): Boolean = dialPercentView
fun AppSettings.isLeqEnabled(): Boolean = showLeq
fun AppSettings.isLeqMomentaryEnabled(): Boolean = leqMomentaryView
fun AppSettings.isLeqIntegratedEnabled(): Boolean = leqIntegratedView
/**
 * The Leq weighting is the stored leqMode integer as is.
 */
fun AppSettings.getLeqWeighting(): Int = leqMode
fun AppSettings.getTitle(): String = studioName
fun AppSettings.getCustomTarget(): Double = userTargetLUFS
/**
 * The target check mark switch is the showHistoCheckmarks setting.
 */
fun AppSettings.isTargetCheckEnabled(): Boolean = showHistoCheckmarks

// analysis views: the forms the spectrum, goniometer and surround vector call
fun AppSettings.isAutoLevel(): Boolean = spectrumAutoLevel
/**
 * A plain write to the holder; the spectrum view reads it back through isAutoLevel.
 */
fun AppSettings.setAutoLevel(enabled: Boolean) { spectrumAutoLevel = enabled }
fun AppSettings.getOffsetValue(): Float = spectrumOffset
fun AppSettings.setOffsetValue(offset: Float) { spectrumOffset = offset }
fun AppSettings.isGridVisible(): Boolean = spectrumGrid
fun AppSettings.getChannel(): ChannelPreset = meterSpectroSource
fun AppSettings.applyPreset(preset: ChannelPreset) { meterSpectroSource = preset }
fun AppSettings.currentGradient(): SpectrumGradient = spectrumGradient
/**
 * The channel index pairs come from the selected StereoPair's channels.
 */
fun AppSettings.stereoPairs(): List<Pair<Int, Int>> = stereoPair.channels
/**
 * The level mapper is the selected MeterScale itself.
 */
fun AppSettings.levelMapper(): MeterScale = meterSlabels
/** The goniometer page's scope mode; setting it goes through applyGonioScopeMode, which tells the plugin. */
var AppSettings.scopeMode: ScopeMode
    get() = gonioScopeMode
    set(value) = applyGonioScopeMode(value)

// presets, preferences, studio name, connection dialog: the forms PresetsKt and the prefs call
fun AppSettings.getStudioName(): String = studioName
/**
 * Writes the title that getTitle and getStudioName both read.
 */
fun AppSettings.setStudioName(name: String) { studioName = name }
val AppSettings.isHalfRefreshRate: Boolean get() = halfRefreshRate
/**
 * Sets halfRefreshRate only; thirdRefreshRate is not changed.
 */
fun AppSettings.setHalfRefreshRate(on: Boolean) { halfRefreshRate = on }
val AppSettings.isThirdRefreshRate: Boolean get() = thirdRefreshRate
fun AppSettings.setThirdRefreshRate(on: Boolean) { thirdRefreshRate = on }
fun AppSettings.getTextSize(): Double = textSize
fun AppSettings.setTextSize(size: Double) { textSize = size }
fun AppSettings.isShowLoudness(): Boolean = showLoudness
fun AppSettings.setShowLoudness(on: Boolean) { showLoudness = on }
fun AppSettings.setShowTimecode(on: Boolean) { showTimecode = on }
fun AppSettings.isAutoFormat(): Boolean = autoFormat
fun AppSettings.setAutoFormat(on: Boolean) { autoFormat = on }
fun AppSettings.setShowDialLoudness(on: Boolean) { showDialLoudness = on }
fun AppSettings.setDialPercentView(on: Boolean) { dialPercentView = on }
fun AppSettings.setShowTruePeak(on: Boolean) { showTruePeak = on }
/**
 * The integer mode setters store the value as given, with no range check.
 */
fun AppSettings.setLeqMode(mode: Int) { leqMode = mode }
fun AppSettings.setLoudnessGatingMode(mode: Int) { loudnessGatingMode = mode }
fun AppSettings.setHistoEbuMode(mode: Int) { histoEbuMode = mode }
fun AppSettings.setHistoAtscMode(mode: Int) { histoAtscMode = mode }
fun AppSettings.setHistoMomMode(mode: Int) { histoMomMode = mode }
fun AppSettings.setHistoWindowSec(seconds: Double) { histoWindowSec = seconds }
fun AppSettings.setHistoHalfSpan(span: Int) { histoHalfSpan = span }
fun AppSettings.setHistoEbuHistoMode(mode: Int) { histoEbuHistoMode = mode }
fun AppSettings.setHistoAtscHistoMode(mode: Int) { histoAtscHistoMode = mode }
fun AppSettings.setShowHistoCheckmarks(on: Boolean) { showHistoCheckmarks = on }
fun AppSettings.setVectorLines(on: Boolean) { vectorLines = on }
fun AppSettings.setShowScale(on: Boolean) { showScale = on }
fun AppSettings.setInfinitePeakHold(on: Boolean) { infinitePeakHold = on }
/**
 * Stores the factor exactly as passed.
 */
fun AppSettings.setSmoothingFactorLinear(factor: Double) { smoothingFactor = factor }
/**
 * A plain write that does not run onMeterSlabelsChanged; applyMeterSlabels runs the coupling.
 */
fun AppSettings.setMeterSlabels(scale: MeterScale) { meterSlabels = scale }
/**
 * Writes the same holder as applyPreset.
 */
fun AppSettings.setMeterSpectroSource(source: ChannelPreset) { meterSpectroSource = source }
val AppSettings.spectrumGradientPreset: SpectrumGradient get() = spectrumGradient
fun AppSettings.setSpectrumGradientPreset(gradient: SpectrumGradient) { spectrumGradient = gradient }
/**
 * Hands out the live state list, so edits through it recompose the views and are saved. It should
 * keep sixteen entries, the length loadSettings requires.
 */
val AppSettings.channelLabelsStore: MutableList<String> get() = channelLabels
fun AppSettings.getChannelLabels(): MutableList<String> = channelLabels
/**
 * The live list, refilled by refreshPresetNames after each preset read.
 */
fun AppSettings.getPresetNames(): List<String> = presetNames
/**
 * Also moves registrationPort, which is always one above this value.
 */
fun AppSettings.setUnicastPort(port: Int) { unicastPort = port }
/** The server's registration port: one above the client data port, as the client's control sends use. */
val AppSettings.registrationPort: Int get() = unicastPort + 1
/** Each sets the value and then runs its onMeter*Changed coupling (VU forces VU scale and AVERAGE, Mono hides phase). */
fun AppSettings.applyMeterStyle(style: MeterStyle) { meterStyle = style; onMeterStyleChanged() }
/**
 * As with applyMeterStyle, the value is written first and the handler then compares it with its
 * tracker.
 */
fun AppSettings.applyMeterSlabels(scale: MeterScale) { meterSlabels = scale; onMeterSlabelsChanged() }
fun AppSettings.applyMeterOption(option: MeterOption) { meterOption = option; onMeterOptionChanged() }
fun AppSettings.applyMeterMode(mode: ChannelLayout) { meterMode = mode; onMeterModeChanged() }
// The presets are the settings file's root keys other than "appSettings".
fun AppSettings.readPresets(): JSONObject = readSettingsRoot()
/**
 * Replaces the whole settings file with the given root, so it must still contain "appSettings".
 */
fun AppSettings.writePresets(root: JSONObject) = saveSettingsObject(root)
/**
 * Rebuilds presetNames from the root's keys other than "appSettings".
 */
fun AppSettings.updatePresetNames(root: JSONObject) = refreshPresetNames(root)
/**
 * Routes the message to the same log as reportSettings.
 */
fun AppSettings.showMessage(message: String) = reportSettings(message)
/** The preset last saved or loaded; the preset list marks it. Cleared when that preset is deleted. */
private val lastPresetNameState = mutableStateOf("")
/**
 * Held in a top-level holder outside the object; saveSettings does not write it, so it lasts only
 * for the running process.
 */
val AppSettings.lastPresetName: String get() = lastPresetNameState.value
/**
 * A null name is stored as an empty string.
 */
fun AppSettings.setLastPresetName(name: String?) { lastPresetNameState.value = name.orEmpty() }
/** Set by the preferences' Help page; the main screen shows help while it is set (its help overlay flag). */
internal val helpVisibleState = mutableStateOf(false)
/**
 * Reads the top-level help flag, which, like lastPresetName, is not saved to the file.
 */
fun AppSettings.isHelpVisible(): Boolean = helpVisibleState.value
/**
 * Writes the same flag that isHelpVisible reads.
 */
fun AppSettings.setHelpVisible(visible: Boolean) { helpVisibleState.value = visible }
