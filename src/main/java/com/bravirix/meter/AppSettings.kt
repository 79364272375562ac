package com.bravirix.meter

import java.io.File

object AppSettings {

    private var initialized = false

    private val multicastAddressPref = b.c.e.H.a("239.255.0.1")
    private val multicastPortPref = b.c.e.H.a<Int>(5000)
    private val unicastHostPref = b.c.e.H.a("10.1.0.1")
    private val unicastPortPref = b.c.e.H.a<Int>(6000)
    private val lastConnectedServerIdPref = b.c.e.H.a("")
    private val lastLocalShmemPortPref = b.c.e.H.a<Int>(0)
    private val debugFlagPref = b.c.e.H.a(false)
    private val debugTracePref = b.c.e.H.a(false)
    private val debugConnPref = b.c.e.H.a(false)
    private val halfRefreshRatePref = b.c.e.H.a(false)
    private val thirdRefreshRatePref = b.c.e.H.a(true)
    private val sessionTogglePref = b.c.e.H.a(false)
    private val histoEbuModePref = b.c.e.H.a<Int>(2)
    private val histoAtscModePref = b.c.e.H.a<Int>(1)
    private val histoMomModePref = b.c.e.H.a<Int>(0)
    private val histoHalfSpanPref = b.c.e.H.a<Int>(10)
    private val showHistoCheckmarksPref = b.c.e.H.a(true)
    private val histoEbuHistoModePref = b.c.e.H.a<Int>(2)
    private val histoAtscHistoModePref = b.c.e.H.a<Int>(2)
    private val histoWindowSecPref = b.c.e.H.a<Double>(480.0)
    private val userTargetLUFSPref = b.c.e.H.a<Double>(0.0)
    private val userTargetLabelPref = b.c.e.H.a("")
    private val textSizePref = b.c.e.H.a<Double>(17.0)
    private val alwaysOnTopPref = b.c.e.H.a(false)
    private val showTimecodePref = b.c.e.H.a(false)
    private val studioNamePref = b.c.e.H.a("")
    private val autoFormatPref = b.c.e.H.a(true)
    private val showLoudnessPref = b.c.e.H.a(true)
    private val showDialLoudnessPref = b.c.e.H.a(true)
    private val loudnessGatingModePref = b.c.e.H.a<Int>(0)
    private val showLevelMeterPref = b.c.e.H.a(true)
    private val showLabelsPref = b.c.e.H.a(true)
    private val showPhaseMeterPref = b.c.e.H.a(true)
    private val showPhaseMeterTextPref = b.c.e.H.a(true)
    private val showVectorPhasePref = b.c.e.H.a(true)
    private val showCenterPhaseMeterPref = b.c.e.H.a(true)
    private val showChaNamePref = b.c.e.H.a(true)
    private val vectorLinesPref = b.c.e.H.a(false)
    private val colorSchemePref = b.c.e.H.a(false)
    private val showLtRtPref = b.c.e.H.a(false)
    private val showScalePref = b.c.e.H.a(true)
    private val trackArrangementPref = b.c.e.H.a(LoudnessStandard.SMPTE)
    private val dialPercentViewPref = b.c.e.H.a(false)
    private val dialIntegratedViewPref = b.c.e.H.a(true)
    private val dialMomentaryViewPref = b.c.e.H.a(true)
    private val loudnessIntegratedViewPref = b.c.e.H.a(true)
    private val loudnessRangeViewPref = b.c.e.H.a(true)
    private val loudnessMomentaryViewPref = b.c.e.H.a(true)
    private val showTruePeakPref = b.c.e.H.a(false)
    private val leqMomentaryViewPref = b.c.e.H.a(false)
    private val leqIntegratedViewPref = b.c.e.H.a(true)
    private val showLeqPref = b.c.e.H.a(true)
    private val leqModePref = b.c.e.H.a<Int>(2)
    private val sessionMeterTogglePref = b.c.e.H.a(false)
    private val meterOptionPref = b.c.e.H.a(MeterOption.ALL)
    private val meterModePref = b.c.e.H.a(ChannelLayout.Surround)
    private val atmosFormatPref = b.c.e.H.a(AtmosRenderMode.F704)
    private val surroundFormatPref = b.c.e.H.a(MeterLayout.F51)
    private val layoutRevisionPref = b.c.e.H.a<Int>(0)
    private val meterSlabelsPref = b.c.e.H.a(MeterScale.DBFS)
    private val meterStereoSourcePref = b.c.e.H.a(StereoPair.ST12)
    private val meterStylePref = b.c.e.H.a(MeterStyle.CLASSIC)
    private val meterSpectroSourcePref = b.c.e.H.a(ChannelPreset.CH2)
    private val previousMeterStylePref = b.c.e.H.a<MeterStyle?>(null)
    private val scopeModePref = b.c.e.H.a(ScopeMode.VU)
    private val showSmoothedPref = b.c.e.H.a(true)
    private val spectrumGridPref = b.c.e.H.a(true)
    private val smoothingFactorPref = b.c.e.H.a<Double>(0.9)
    private val spectrumOffsetPref = b.c.e.H.a(30.0f)
    private val spectrumAutoLevelPref = b.c.e.H.a(true)
    private val spectrumGradientPref = b.c.e.H.a(SpectrumGradient.CLASSIC)
    private val peakHoldTimePref = b.c.e.H.a<Double>(2.5)
    private val infinitePeakHoldPref = b.c.e.H.a(false)
    private val showPeakHoldPref = b.c.e.H.a(true)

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
    val channelLabels = b.c.e.H.a(*channelNames.toTypedArray())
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
    val enabledChannelNames = b.c.e.H.i<String>()
    private val noticeTextPref = b.c.e.H.a<String?>(null)

    /** Guards against re-entrant updates while settings are being restored or synchronized. */
    private var restoringSettings = false
    /**
     * The last values the change handlers accepted. null makes the next handler treat the old
     * value as equal to the current one.
     */
    private var lastMeterSlabels: MeterScale? = null
    private var lastMeterOption: MeterOption? = null
    private var lastMeterMode: ChannelLayout? = null
    /**
     * Settings saved on entering a restricted state and restored on leaving it. Each is cleared
     * after restore.
     */
    private var meterStyleSnapshot: MeterStyleSnapshot? = null
    private var meterSlabelsSnapshot: MeterSlabelsSnapshot? = null
    private var meterModeSnapshot: MeterModeSnapshot? = null
    private var meterOptionSnapshot: MeterOptionSnapshot? = null
    private var snapshot: LoudnessSnapshot? = null
    private val lastPrefsSectionPref = b.c.e.H.a(SettingsPage.DISPLAY)

    fun getInstance(): AppSettings = this

    fun ensureInitialized() {
        if (initialized) return
        initialized = true
        AppDataDir.getAppDataDir()
    }

    val multicastAddress: String
        get() = multicastAddressPref.b()
    val multicastPort: Int
        get() = multicastPortPref.b()
    var unicastHost: String
        get() = unicastHostPref.b()
        set(value) { unicastHostPref.a(value) }
    var unicastPort: Int
        get() = unicastPortPref.b()
        set(value) { unicastPortPref.a(value) }

    var lastConnectedServerId: String
        get() = lastConnectedServerIdPref.b()
        set(value) { lastConnectedServerIdPref.a(value) }

    var lastLocalShmemPort: Int
        get() = lastLocalShmemPortPref.b()
        set(value) { lastLocalShmemPortPref.a(value) }

    fun setDebugFlag(value: Boolean) {
        debugFlagPref.a(false)
    }

    fun setDebugTrace(value: Boolean) {
        debugTracePref.a(false)
    }

    var debugConn: Boolean
        get() = debugConnPref.b()
        set(value) { debugConnPref.a(value) }
    var halfRefreshRate: Boolean
        get() = halfRefreshRatePref.b()
        set(value) { halfRefreshRatePref.a(value) }
    var thirdRefreshRate: Boolean
        get() = thirdRefreshRatePref.b()
        set(value) { thirdRefreshRatePref.a(value) }
    var sessionToggle: Boolean
        get() = sessionTogglePref.b()
        set(value) { sessionTogglePref.a(value) }
    var histoEbuMode: Int
        get() = histoEbuModePref.b()
        set(value) { histoEbuModePref.a(value) }
    var histoAtscMode: Int
        get() = histoAtscModePref.b()
        set(value) { histoAtscModePref.a(value) }
    var histoMomMode: Int
        get() = histoMomModePref.b()
        set(value) { histoMomModePref.a(value) }
    var histoHalfSpan: Int
        get() = histoHalfSpanPref.b()
        set(value) { histoHalfSpanPref.a(value) }
    var showHistoCheckmarks: Boolean
        get() = showHistoCheckmarksPref.b()
        set(value) { showHistoCheckmarksPref.a(value) }
    var histoEbuHistoMode: Int
        get() = histoEbuHistoModePref.b()
        set(value) { histoEbuHistoModePref.a(value) }
    var histoAtscHistoMode: Int
        get() = histoAtscHistoModePref.b()
        set(value) { histoAtscHistoModePref.a(value) }
    var histoWindowSec: Double
        get() = histoWindowSecPref.b()
        set(value) { histoWindowSecPref.a(value) }
    var userTargetLUFS: Double
        get() = userTargetLUFSPref.b()
        set(value) { userTargetLUFSPref.a(value) }
    var userTargetLabel: String
        get() = userTargetLabelPref.b()
        set(value) { userTargetLabelPref.a(value) }
    var textSize: Double
        get() = textSizePref.b()
        set(value) { textSizePref.a(value) }
    var alwaysOnTop: Boolean
        get() = alwaysOnTopPref.b()
        set(value) { alwaysOnTopPref.a(value) }
    var showTimecode: Boolean
        get() = showTimecodePref.b()
        set(value) { showTimecodePref.a(value) }
    var studioName: String
        get() = studioNamePref.b()
        set(value) { studioNamePref.a(value) }
    var autoFormat: Boolean
        get() = autoFormatPref.b()
        set(value) { autoFormatPref.a(value) }
    var showLoudness: Boolean
        get() = showLoudnessPref.b()
        set(value) { showLoudnessPref.a(value) }
    var showDialLoudness: Boolean
        get() = showDialLoudnessPref.b()
        set(value) { showDialLoudnessPref.a(value) }
    var loudnessGatingMode: Int
        get() = loudnessGatingModePref.b()
        set(value) { loudnessGatingModePref.a(value) }
    var showLevelMeter: Boolean
        get() = showLevelMeterPref.b()
        set(value) { showLevelMeterPref.a(value) }
    var showLabels: Boolean
        get() = showLabelsPref.b()
        set(value) { showLabelsPref.a(value) }
    var showPhaseMeter: Boolean
        get() = showPhaseMeterPref.b()
        set(value) { showPhaseMeterPref.a(value) }
    var showPhaseMeterText: Boolean
        get() = showPhaseMeterTextPref.b()
        set(value) { showPhaseMeterTextPref.a(value) }
    var showVectorPhase: Boolean
        get() = showVectorPhasePref.b()
        set(value) { showVectorPhasePref.a(value) }
    var showCenterPhaseMeter: Boolean
        get() = showCenterPhaseMeterPref.b()
        set(value) { showCenterPhaseMeterPref.a(value) }
    var showChaName: Boolean
        get() = showChaNamePref.b()
        set(value) { showChaNamePref.a(value) }
    var vectorLines: Boolean
        get() = vectorLinesPref.b()
        set(value) { vectorLinesPref.a(value) }
    var colorScheme: Boolean
        get() = colorSchemePref.b()
        set(value) { colorSchemePref.a(value) }
    var showLtRt: Boolean
        get() = showLtRtPref.b()
        set(value) { showLtRtPref.a(value) }
    var showScale: Boolean
        get() = showScalePref.b()
        set(value) { showScalePref.a(value) }
    var trackArrangement: LoudnessStandard
        get() = trackArrangementPref.b()
        set(value) { trackArrangementPref.a(value) }
    var dialPercentView: Boolean
        get() = dialPercentViewPref.b()
        set(value) { dialPercentViewPref.a(value) }
    var dialIntegratedView: Boolean
        get() = dialIntegratedViewPref.b()
        set(value) { dialIntegratedViewPref.a(value) }
    var dialMomentaryView: Boolean
        get() = dialMomentaryViewPref.b()
        set(value) { dialMomentaryViewPref.a(value) }
    var loudnessIntegratedView: Boolean
        get() = loudnessIntegratedViewPref.b()
        set(value) { loudnessIntegratedViewPref.a(value) }
    var loudnessRangeView: Boolean
        get() = loudnessRangeViewPref.b()
        set(value) { loudnessRangeViewPref.a(value) }
    var loudnessMomentaryView: Boolean
        get() = loudnessMomentaryViewPref.b()
        set(value) { loudnessMomentaryViewPref.a(value) }
    var showTruePeak: Boolean
        get() = showTruePeakPref.b()
        set(value) { showTruePeakPref.a(value) }
    var leqMomentaryView: Boolean
        get() = leqMomentaryViewPref.b()
        set(value) { leqMomentaryViewPref.a(value) }
    var leqIntegratedView: Boolean
        get() = leqIntegratedViewPref.b()
        set(value) { leqIntegratedViewPref.a(value) }
    var showLeq: Boolean
        get() = showLeqPref.b()
        set(value) { showLeqPref.a(value) }
    var leqMode: Int
        get() = leqModePref.b()
        set(value) { leqModePref.a(value) }
    var sessionMeterToggle: Boolean
        get() = sessionMeterTogglePref.b()
        set(value) { sessionMeterTogglePref.a(value) }
    var meterOption: MeterOption
        get() = meterOptionPref.b()
        set(value) { meterOptionPref.a(value) }
    var meterMode: ChannelLayout
        get() = meterModePref.b()
        set(value) { meterModePref.a(value) }
    var atmosFormat: AtmosRenderMode
        get() = atmosFormatPref.b()
        /**
         * Changed only through applyAtmosFormat, applyDetectedFormat, loading and the style
         * handlers.
         */
        private set(value) { atmosFormatPref.a(value) }
    var surroundFormat: MeterLayout
        get() = surroundFormatPref.b()
        private set(value) { surroundFormatPref.a(value) }

    /** Bumped whenever the active channel format changes. */
    var layoutRevision: Int
        get() = layoutRevisionPref.b()
        set(value) { layoutRevisionPref.a(value) }
    var meterSlabels: MeterScale
        get() = meterSlabelsPref.b()
        set(value) { meterSlabelsPref.a(value) }
    var meterStereoSource: StereoPair
        get() = meterStereoSourcePref.b()
        set(value) { meterStereoSourcePref.a(value) }
    var meterStyle: MeterStyle
        get() = meterStylePref.b()
        set(value) { meterStylePref.a(value) }
    var meterSpectroSource: ChannelPreset
        get() = meterSpectroSourcePref.b()
        set(value) { meterSpectroSourcePref.a(value) }
    var previousMeterStyle: MeterStyle?
        get() = previousMeterStylePref.b()
        set(value) { previousMeterStylePref.a(value) }
    var gonioScopeMode: ScopeMode
        get() = scopeModePref.b()
        private set(value) { scopeModePref.a(value) }
    var showSmoothed: Boolean
        get() = showSmoothedPref.b()
        set(value) { showSmoothedPref.a(value) }
    var spectrumGrid: Boolean
        get() = spectrumGridPref.b()
        set(value) { spectrumGridPref.a(value) }
    var smoothingFactor: Double
        get() = smoothingFactorPref.b()
        set(value) { smoothingFactorPref.a(value) }
    var spectrumOffset: Float
        get() = spectrumOffsetPref.d()
        set(value) { spectrumOffsetPref.b(value) }
    var spectrumAutoLevel: Boolean
        get() = spectrumAutoLevelPref.b()
        set(value) { spectrumAutoLevelPref.a(value) }
    var spectrumGradient: SpectrumGradient
        get() = spectrumGradientPref.b()
        set(value) { spectrumGradientPref.a(value) }
    var peakHoldTime: Double
        get() = peakHoldTimePref.b()
        set(value) { peakHoldTimePref.a(value) }
    var infinitePeakHold: Boolean
        get() = infinitePeakHoldPref.b()
        set(value) { infinitePeakHoldPref.a(value) }
    var showPeakHold: Boolean
        get() = showPeakHoldPref.b()
        set(value) { showPeakHoldPref.a(value) }

    /**
     * Out-of-range indexes get a 1-based fallback: index 16 gives "Ch17" and -1 gives "Ch0".
     */
    fun getChannelLabel(index: Int): String {
        return if (index >= 0 && index < channelLabels.size) channelLabels[index] else "Ch${index + 1}"
    }

    /**
     * The short alias is used only while the label still equals the default name. "Lss" gives
     * "Ls", but a renamed label is returned as it is.
     */
    fun getChannelNameFor(index: Int): String {
        if (index < 0 || index >= channelLabels.size) return "Ch${index + 1}"
        val label = channelLabels[index]
        if (label == channelNames[index]) {
            channelNameAliases[label]?.let { return it }
        }
        return label
    }

    var noticeText: String?
        get() = noticeTextPref.b()
        set(value) { noticeTextPref.a(value) }

    fun setRestoringSettings(value: Boolean) {
        restoringSettings = value
    }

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
        get() = lastPrefsSectionPref.b()
        set(value) { lastPrefsSectionPref.a(value) }

    /**
     * Saves only when the section actually changes, to avoid a file write on every repeat
     * selection.
     */
    fun selectPrefsSection(value: SettingsPage) {
        if (lastPrefsSection == value) return
        lastPrefsSection = value
        saveSettings()
    }

    /**
     * Reacts to a meter style change by moving the channel layout, scale, option and peak-hold
     * settings to what the new style supports. The restoringSettings flag keeps the nested
     * onMeter*Changed handlers from acting on the assignments made here.
     */
    fun onMeterStyleChanged() {
        // Any assignment made inside this or another handler re-enters here, so the guard stops
        // the cascade.
        if (restoringSettings) return
        // previousMeterStyle is the last style this handler accepted, so an unchanged style is a
        // no-op.
        if (previousMeterStyle == meterStyle) return
        restoringSettings = true
        try {
            // When no previous style is recorded, old and new are the same and no transition
            // branch below fires.
            val oldStyle = previousMeterStyle ?: meterStyle
            previousMeterStyle = meterStyle
            // Mode and surround format are captured before any change so the VU snapshot holds the
            // values from before entering VU.
            val savedMode = meterMode
            val savedSurround = surroundFormat
            val newStyle = meterStyle
            val currentMode = meterMode
            // Entering VU folds the layout to one VU supports. For example, Atmos9 becomes
            // Surround, Stereo stays Stereo, and Mono or Mix becomes Mix.
            val targetMode = if (newStyle == MeterStyle.VU && oldStyle != MeterStyle.VU) {
                when (currentMode) {
                    ChannelLayout.Stereo -> ChannelLayout.Stereo
                    ChannelLayout.Surround, ChannelLayout.Surround7, ChannelLayout.Atmos, ChannelLayout.Atmos9 -> ChannelLayout.Surround
                    else -> ChannelLayout.Mix
                }
            } else if (oldStyle == MeterStyle.VU && newStyle != MeterStyle.VU) {
                // Leaving VU lands on Surround first. The snapshot restore below may then replace
                // it with the saved mode.
                ChannelLayout.Surround
            } else if (newStyle == MeterStyle.MODERN) {
                // MODERN has no Mono or Stereo in its allowed list, so those move up to Surround.
                when (currentMode) {
                    ChannelLayout.Stereo, ChannelLayout.Mono -> ChannelLayout.Surround
                    else -> currentMode
                }
            } else {
                currentMode
            }
            if (meterMode != targetMode) {
                meterMode = targetMode
                // lastMeterMode is kept in step so a later onMeterModeChanged does not see this as
                // a user change.
                lastMeterMode = targetMode
            }
            if (meterStyle == MeterStyle.VU && oldStyle != MeterStyle.VU) {
                // The snapshot is taken only once. Switching between VU-related states again must
                // not overwrite the settings from before VU.
                if (meterStyleSnapshot == null) {
                    meterStyleSnapshot = MeterStyleSnapshot(meterSlabels, meterOption, showPeakHold, infinitePeakHold, savedMode, savedSurround)
                }
                meterSlabels = MeterScale.VU
                meterOption = MeterOption.AVERAGE
                showPeakHold = false
                infinitePeakHold = false
                // Under VU, getSurroundFormats returns only F51, so any other surround format is
                // replaced by F51. The mode and layoutRevision then follow it.
                val formats = getSurroundFormats()
                if (!formats.contains(surroundFormat)) {
                    formats.firstOrNull()?.let { format ->
                        surroundFormat = format
                        meterMode = format.channelLayout
                        lastMeterMode = format.channelLayout
                        layoutRevision++
                    }
                }
            } else if (oldStyle == MeterStyle.VU && meterStyle != MeterStyle.VU) {
                // Restores what was in place before VU. Without a snapshot it falls back to
                // Surround / F51.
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
                    meterMode = ChannelLayout.Surround
                    surroundFormat = MeterLayout.F51
                }
                // The meter option is always ALL after leaving VU, even when the snapshot held a
                // different option.
                meterOption = MeterOption.ALL
                meterStyleSnapshot = null
            }
            // Syncing these means the slabels and option handlers treat the values set here as
            // already seen, and they won't snapshot or restore again.
            lastMeterSlabels = meterSlabels
            lastMeterOption = meterOption
        } finally {
            restoringSettings = false
        }
    }

    /**
     * Entering the VU scale forces the AVERAGE option with peak hold off. Leaving it restores the
     * option and peak hold from before.
     */
    fun onMeterSlabelsChanged() {
        if (restoringSettings) return
        if (lastMeterSlabels == meterSlabels) return
        restoringSettings = true
        try {
            val oldSlabels = lastMeterSlabels ?: meterSlabels
            lastMeterSlabels = meterSlabels
            if (meterSlabels == MeterScale.VU && oldSlabels != MeterScale.VU) {
                if (meterSlabelsSnapshot == null) {
                    // Taken once per VU-scale stay, so repeated entries keep the first saved
                    // values.
                    meterSlabelsSnapshot = MeterSlabelsSnapshot(meterOption, showPeakHold, infinitePeakHold)
                }
                meterOption = MeterOption.AVERAGE
                showPeakHold = false
                infinitePeakHold = false
            } else if (oldSlabels == MeterScale.VU && meterSlabels != MeterScale.VU && meterStyle != MeterStyle.VU) {
                meterSlabelsSnapshot?.let { saved ->
                    meterOption = saved.meterOption
                    showPeakHold = saved.showPeakHold
                    infinitePeakHold = saved.infinitePeakHold
                }
                meterSlabelsSnapshot = null
            }
            // Stops onMeterOptionChanged from treating the AVERAGE set above as a fresh user
            // change.
            lastMeterOption = meterOption
        } finally {
            restoringSettings = false
        }
    }

    /**
     * The engine is notified only on a real change.
     */
    fun applyGonioScopeMode(mode: ScopeMode) {
        if (gonioScopeMode == mode) return
        gonioScopeMode = mode
        MeterEngine.getInstance().setScopeMode(mode)
    }

    /**
     * AVERAGE hides peak hold. Leaving AVERAGE brings back the peak-hold flags saved on entry.
     */
    fun onMeterOptionChanged() {
        if (restoringSettings) return
        if (lastMeterOption == meterOption) return
        restoringSettings = true
        try {
            val oldOption = lastMeterOption ?: meterOption
            lastMeterOption = meterOption
            if (meterOption == MeterOption.AVERAGE && oldOption != MeterOption.AVERAGE) {
                if (meterOptionSnapshot == null) {
                    meterOptionSnapshot = MeterOptionSnapshot(showPeakHold, infinitePeakHold)
                }
                showPeakHold = false
                infinitePeakHold = false
            } else if (oldOption == MeterOption.AVERAGE && meterOption != MeterOption.AVERAGE) {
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
     * Mono turns off all three phase displays. Leaving Mono restores them from the snapshot taken
     * on entry.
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
                // With no snapshot, for example after a restart while in Mono, the phase flags
                // keep their current values.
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
     * The mode is chosen from the format's isAtmos9 flag. layoutRevision is bumped even when the
     * format is unchanged.
     */
    fun applyAtmosFormat(format: AtmosRenderMode) {
        atmosFormat = format
        meterMode = if (format.isAtmos9) ChannelLayout.Atmos9 else ChannelLayout.Atmos
        layoutRevision++
        onMeterModeChanged()
    }

    /**
     * A format the current style does not allow becomes the first allowed one. Under VU, F71
     * becomes F51. If the list is empty, the requested format is kept.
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
     * Creates the data directory on demand so that the write below has somewhere to go.
     */
    private fun getSettingsFile(): File {
        val appDataDir = AppDataDir.getAppDataDir()
        if (!appDataDir.exists()) {
            appDataDir.mkdirs()
        }
        return File(appDataDir, "UDPMeterAppSettings.json")
    }

    /**
     * A missing or unreadable file yields a fresh object. A corrupt file is then overwritten by
     * the next save.
     */
    private fun readSettingsFile(): org.a.c {
        val file = getSettingsFile()
        if (!file.exists()) return org.a.c()
        return try {
            org.a.c(file.readText())
        } catch (e: Exception) {
            org.a.c()
        }
    }

    /**
     * Write failures are swallowed, so a save can silently leave the previous file on disk.
     */
    private fun writeSettingsFile(json: org.a.c) {
        val file = getSettingsFile()
        try {
            file.writeText(json.toString())
        } catch (e: Exception) {
            // Ignore write errors
        }
    }

    fun ensureDefaultSettings() {
        if (!getSettingsFile().exists()) {
            reportSettings("No default settings bundled \u2014 starting with in-code defaults.")
        }
    }

    /**
     * The whole load runs with restoringSettings set, so none of the change handlers react to
     * values read from the file.
     */
    fun loadSettings() {
        restoringSettings = true
        try {
            val root = readSettingsFile()
            val nested = root.a("appSettings", null as org.a.c?)
            // Settings may sit under "appSettings" or, if that key is absent, directly at the
            // root.
            val source = nested ?: root
            if (source.b() == 0) {
                reportSettings("No saved settings found.")
                return
            }

            JsonFields.optString(source, "unicastHost")?.let { unicastHost = it }
            JsonFields.optString(source, "lastConnectedServerID")?.let { lastConnectedServerId = it }
            if (source.a("lastLocalShmemPort")) lastLocalShmemPort = source.a("lastLocalShmemPort", lastLocalShmemPort)
            if (source.a("debugConn")) debugConn = source.a("debugConn", debugConn)
            if (source.a("halfRefreshRate")) halfRefreshRate = source.a("halfRefreshRate", halfRefreshRate)
            if (source.a("thirdRefreshRate")) thirdRefreshRate = source.a("thirdRefreshRate", thirdRefreshRate)
            if (source.a("unicastPort")) unicastPort = source.a("unicastPort", unicastPort)
            if (source.a("textSize")) textSize = source.a("textSize", textSize)
            if (source.a("showLoudness")) showLoudness = source.a("showLoudness", showLoudness)
            if (source.a("alwaysOnTop")) alwaysOnTop = source.a("alwaysOnTop", alwaysOnTop)
            if (source.a("showTimecode")) showTimecode = source.a("showTimecode", showTimecode)
            if (source.a("studioName")) studioName = source.a("studioName", studioName)
            if (source.a("autoFormat")) autoFormat = source.a("autoFormat", autoFormat)
            if (source.a("showDialLoudness")) showDialLoudness = source.a("showDialLoudness", showDialLoudness)
            if (source.a("dialPercentView")) dialPercentView = source.a("dialPercentView", dialPercentView)
            if (source.a("dialIntegratedView")) dialIntegratedView = source.a("dialIntegratedView", dialIntegratedView)
            if (source.a("dialMomentaryView")) dialMomentaryView = source.a("dialMomentaryView", dialMomentaryView)
            if (source.a("loudnessIntegratedView")) loudnessIntegratedView = source.a("loudnessIntegratedView", loudnessIntegratedView)
            if (source.a("loudnessRangeView")) loudnessRangeView = source.a("loudnessRangeView", loudnessRangeView)
            if (source.a("loudnessMomentaryView")) loudnessMomentaryView = source.a("loudnessMomentaryView", loudnessMomentaryView)
            if (source.a("showTruePeak")) showTruePeak = source.a("showTruePeak", showTruePeak)
            if (source.a("showLeq")) showLeq = source.a("showLeq", showLeq)
            if (source.a("leqMode")) leqMode = source.a("leqMode", leqMode)
            if (source.a("leqIntegratedView")) leqIntegratedView = source.a("leqIntegratedView", leqIntegratedView)
            if (source.a("leqMomentaryView")) leqMomentaryView = source.a("leqMomentaryView", leqMomentaryView)
            if (source.a("loudnessGatingMode")) loudnessGatingMode = source.a("loudnessGatingMode", loudnessGatingMode)
            if (source.a("histoEbuMode")) histoEbuMode = source.a("histoEbuMode", histoEbuMode)
            if (source.a("histoAtscMode")) histoAtscMode = source.a("histoAtscMode", histoAtscMode)
            if (source.a("histoMomMode")) histoMomMode = source.a("histoMomMode", histoMomMode)
            if (source.a("histoWindowSec")) histoWindowSec = source.a("histoWindowSec", histoWindowSec)
            if (source.a("userTargetLUFS")) userTargetLUFS = source.a("userTargetLUFS", userTargetLUFS)
            JsonFields.optString(source, "userTargetLabel")?.let { userTargetLabel = it }
            if (source.a("histoHalfSpan")) histoHalfSpan = source.a("histoHalfSpan", histoHalfSpan)
            if (source.a("histoEbuHistoMode")) histoEbuHistoMode = source.a("histoEbuHistoMode", histoEbuHistoMode)
            if (source.a("histoAtscHistoMode")) histoAtscHistoMode = source.a("histoAtscHistoMode", histoAtscHistoMode)
            if (source.a("showHistoCheckmarks")) showHistoCheckmarks = source.a("showHistoCheckmarks", showHistoCheckmarks)
            if (source.a("showLevelMeter")) showLevelMeter = source.a("showLevelMeter", showLevelMeter)
            if (source.a("showLabels")) showLabels = source.a("showLabels", showLabels)
            if (source.a("showPhaseMeter")) showPhaseMeter = source.a("showPhaseMeter", showPhaseMeter)
            if (source.a("showPhaseMeterText")) showPhaseMeterText = source.a("showPhaseMeterText", showPhaseMeterText)
            if (source.a("showVectorPhase")) showVectorPhase = source.a("showVectorPhase", showVectorPhase)
            if (source.a("showCenterPhaseMeter")) showCenterPhaseMeter = source.a("showCenterPhaseMeter", showCenterPhaseMeter)
            if (source.a("showChaName")) showChaName = source.a("showChaName", showChaName)
            if (source.a("vectorLines")) vectorLines = source.a("vectorLines", vectorLines)
            if (source.a("colorScheme")) colorScheme = source.a("colorScheme", colorScheme)
            if (source.a("showLtRt")) showLtRt = source.a("showLtRt", showLtRt)
            if (source.a("showScale")) showScale = source.a("showScale", showScale)

            // Unknown or unreadable ids are ignored and the current value is kept. The same holds
            // for every enum read below.
            JsonFields.optString(source, "meterStyle")?.let { style ->
                MeterStyle.fromName(style)?.let { meterStyle = it }
            }
            JsonFields.optString(source, "trackArrangement")?.let { layout ->
                LoudnessStandard.findStyle(layout)?.let { trackArrangement = it }
            }
            JsonFields.optString(source, "meterOption")?.let { option ->
                MeterOption.find(option)?.let { meterOption = it }
            }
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
            if (source.a("meterSpectroSource")) {
                ChannelPreset.fromIndex(source.a("meterSpectroSource", 0))?.let { meterSpectroSource = it }
            }
            JsonFields.optString(source, "lastPrefsSection")?.let { section ->
                SettingsPage.findById(section)?.let { lastPrefsSection = it }
            }
            if (source.a("peakHoldTime")) peakHoldTime = source.a("peakHoldTime", peakHoldTime)
            if (source.a("infinitePeakHold")) infinitePeakHold = source.a("infinitePeakHold", infinitePeakHold)
            if (source.a("showPeakHold")) showPeakHold = source.a("showPeakHold", showPeakHold)
            if (source.a("smoothingFactor")) smoothingFactor = source.a("smoothingFactor", smoothingFactor)
            // Read as a double and narrowed to Float to match the property type.
            if (source.a("spectrumOffset")) spectrumOffset = source.a("spectrumOffset", spectrumOffset.toDouble()).toFloat()
            if (source.a("showSmoothed")) showSmoothed = source.a("showSmoothed", showSmoothed)
            if (source.a("spectrumGrid")) spectrumGrid = source.a("spectrumGrid", spectrumGrid)
            if (source.a("spectrumAutoLevel")) spectrumAutoLevel = source.a("spectrumAutoLevel", spectrumAutoLevel)
            JsonFields.optString(source, "spectrumGradientPreset")?.let { preset ->
                SpectrumGradient.findGradientByName(preset)?.let { spectrumGradient = it }
            }

            // Saved labels are taken only when their count equals channelNames (16). Any other
            // count keeps the current labels.
            val savedLabels = source.a("channelLabels", null as org.a.a?)
            if (savedLabels != null && savedLabels.a() == channelNames.size) {
                channelLabels.clear()
                for (i in 0 until savedLabels.a()) {
                    channelLabels.add(savedLabels.a(i))
                }
            }

            // The loudness snapshot is rebuilt only when the file marks it active. Missing snap_
            // keys fall back to the live values just loaded.
            if (source.a("snap_loudnessActive", false)) {
                snapshot = LoudnessSnapshot(
                    showDialLoudness = source.a("snap_showDialLoudness", showDialLoudness),
                    loudnessGatingMode = source.a("snap_loudnessGatingMode", loudnessGatingMode),
                    dialPercentView = source.a("snap_dialPercentView", dialPercentView),
                    dialIntegratedView = source.a("snap_dialIntegratedView", dialIntegratedView),
                    dialMomentaryView = source.a("snap_dialMomentaryView", dialMomentaryView),
                    loudnessIntegratedView = source.a("snap_loudnessIntegratedView", loudnessIntegratedView),
                    loudnessRangeView = source.a("snap_loudnessRangeView", loudnessRangeView),
                    loudnessMomentaryView = source.a("snap_loudnessMomentaryView", loudnessMomentaryView),
                    showLeq = source.a("snap_showLeq", showLeq),
                    leqMode = source.a("snap_leqMode", leqMode),
                    leqIntegratedView = source.a("snap_leqIntegratedView", leqIntegratedView),
                    leqMomentaryView = source.a("snap_leqMomentaryView", leqMomentaryView)
                )
            }

            // Uses the full root, not the nested section, so the other top-level keys are listed.
            updateEnabledChannelNames(root)
            reportSettings("Settings loaded.")
        } finally {
            // This runs even on the early return. The last* trackers are aligned with the loaded
            // values so the first real change compares against them and not against in-code
            // defaults.
            restoringSettings = false
            previousMeterStyle = meterStyle
            lastMeterSlabels = meterSlabels
            lastMeterOption = meterOption
            lastMeterMode = meterMode
        }
    }

    /**
     * The snap_ keys are always written. Without a snapshot they mirror the live values, and
     * snap_loudnessActive tells loadSettings whether to rebuild it.
     */
    fun saveSettings() {
        val section = org.a.c()
        section.a("unicastHost", unicastHost as Any)
        section.a("lastConnectedServerID", lastConnectedServerId as Any)
        section.b("lastLocalShmemPort", lastLocalShmemPort)
        section.b("debugConn", debugConn)
        section.b("halfRefreshRate", halfRefreshRate)
        section.b("thirdRefreshRate", thirdRefreshRate)
        section.b("unicastPort", unicastPort)
        section.b("textSize", textSize)
        section.b("showLoudness", showLoudness)
        section.b("alwaysOnTop", alwaysOnTop)
        section.b("showTimecode", showTimecode)
        section.a("studioName", studioName as Any)
        section.b("autoFormat", autoFormat)
        section.b("showDialLoudness", showDialLoudness)
        section.b("dialPercentView", dialPercentView)
        section.b("dialIntegratedView", dialIntegratedView)
        section.b("dialMomentaryView", dialMomentaryView)
        section.b("loudnessIntegratedView", loudnessIntegratedView)
        section.b("loudnessRangeView", loudnessRangeView)
        section.b("loudnessMomentaryView", loudnessMomentaryView)
        section.b("showTruePeak", showTruePeak)
        section.b("showLeq", showLeq)
        section.b("leqMode", leqMode)
        section.b("leqIntegratedView", leqIntegratedView)
        section.b("leqMomentaryView", leqMomentaryView)
        section.b("loudnessGatingMode", loudnessGatingMode)
        section.b("histoEbuMode", histoEbuMode)
        section.b("histoAtscMode", histoAtscMode)
        section.b("histoMomMode", histoMomMode)
        section.b("histoWindowSec", histoWindowSec)
        section.b("userTargetLUFS", userTargetLUFS)
        section.a("userTargetLabel", userTargetLabel as Any)
        section.b("histoHalfSpan", histoHalfSpan)
        section.b("histoEbuHistoMode", histoEbuHistoMode)
        section.b("histoAtscHistoMode", histoAtscHistoMode)
        section.b("showHistoCheckmarks", showHistoCheckmarks)
        section.b("showLevelMeter", showLevelMeter)
        section.b("showLabels", showLabels)
        section.b("showPhaseMeter", showPhaseMeter)
        section.b("showPhaseMeterText", showPhaseMeterText)
        section.b("showVectorPhase", showVectorPhase)
        section.b("showCenterPhaseMeter", showCenterPhaseMeter)
        section.b("showChaName", showChaName)
        section.b("vectorLines", vectorLines)
        section.b("colorScheme", colorScheme)
        section.b("showLtRt", showLtRt)
        section.b("showScale", showScale)
        section.a("meterStyle", meterStyle.id as Any)
        section.a("trackArrangement", trackArrangement.id as Any)
        section.a("meterOption", meterOption.id as Any)
        section.a("meterMode", meterMode.id as Any)
        section.a("atmosFormat", atmosFormat.id as Any)
        section.a("surroundFormat", surroundFormat.id as Any)
        section.a("meterSlabels", meterSlabels.id as Any)
        section.a("meterStereoSource", meterStereoSource.id as Any)
        section.a("gonioScopeMode", gonioScopeMode.id as Any)
        section.b("meterSpectroSource", meterSpectroSource.index)
        section.a("lastPrefsSection", lastPrefsSection.id as Any)
        section.b("peakHoldTime", peakHoldTime)
        section.b("infinitePeakHold", infinitePeakHold)
        section.b("showPeakHold", showPeakHold)
        section.b("smoothingFactor", smoothingFactor)
        section.a("spectrumOffset", spectrumOffset)
        section.b("showSmoothed", showSmoothed)
        section.b("spectrumGrid", spectrumGrid)
        section.b("spectrumAutoLevel", spectrumAutoLevel)
        section.a("spectrumGradientPreset", spectrumGradient.id as Any)

        val cachedSnapshot = snapshot
        section.b("snap_showDialLoudness", cachedSnapshot?.showDialLoudness ?: showDialLoudness)
        section.b("snap_loudnessGatingMode", cachedSnapshot?.loudnessGatingMode ?: loudnessGatingMode)
        section.b("snap_dialPercentView", cachedSnapshot?.dialPercentView ?: dialPercentView)
        section.b("snap_dialIntegratedView", cachedSnapshot?.dialIntegratedView ?: dialIntegratedView)
        section.b("snap_dialMomentaryView", cachedSnapshot?.dialMomentaryView ?: dialMomentaryView)
        section.b("snap_loudnessIntegratedView", cachedSnapshot?.loudnessIntegratedView ?: loudnessIntegratedView)
        section.b("snap_loudnessRangeView", cachedSnapshot?.loudnessRangeView ?: loudnessRangeView)
        section.b("snap_loudnessMomentaryView", cachedSnapshot?.loudnessMomentaryView ?: loudnessMomentaryView)
        section.b("snap_showLeq", cachedSnapshot?.showLeq ?: showLeq)
        section.b("snap_leqMode", cachedSnapshot?.leqMode ?: leqMode)
        section.b("snap_leqMomentaryView", cachedSnapshot?.leqMomentaryView ?: leqMomentaryView)
        section.b("snap_leqIntegratedView", cachedSnapshot?.leqIntegratedView ?: leqIntegratedView)
        section.b("snap_loudnessActive", cachedSnapshot != null)
        section.a("channelLabels", org.a.a(channelLabels) as Any)

        // The file is re-read so that top-level keys other than "appSettings" survive the save.
        val root = readSettingsFile()
        root.a("appSettings", section as Any)
        writeSettingsFile(root)
    }

    /** Collects the root keys other than the app settings section, sorted. */
    fun updateEnabledChannelNames(root: org.a.c) {
        val keys = root.a().asSequence().filter { it != "appSettings" }.sorted().toList()
        enabledChannelNames.clear()
        enabledChannelNames.addAll(keys)
    }

    fun getSharedInstance(): org.a.c = readSettingsFile()

    fun saveSettingsObject(json: org.a.c) = writeSettingsFile(json)

    fun reportSettings(message: String) {
        MeterState.log(message)
    }

    /**
     * Does nothing unless autoFormat is on. Atmos and surround formats are updated even when the
     * layout change is later narrowed. layoutRevision can rise up to three times in one call.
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
            val order = listOf(
                ChannelLayout.Mono,
                ChannelLayout.Stereo,
                ChannelLayout.Mix,
                ChannelLayout.Surround,
                ChannelLayout.Surround7,
                ChannelLayout.Atmos,
                ChannelLayout.Atmos9
            )
            // Every mapped layout is in the list, so index 0 is only a guard.
            val index = order.indexOf(layout).let { if (it < 0) 0 else it }
            order.subList(0, index + 1).asReversed().firstOrNull { getAllowedMeterModes().contains(it) }
                ?: getAllowedMeterModes().firstOrNull()
                ?: layout
        } else {
            layout
        }
        // lastMeterMode is set together with meterMode so that onMeterModeChanged sees no change.
        if (meterMode == target) return
        meterMode = target
        lastMeterMode = target
        layoutRevision++
    }

    /**
     * VU style supports only the 5.1 surround format.
     */
    fun getSurroundFormats(): List<MeterLayout> {
        if (meterStyle == MeterStyle.VU) {
            return listOf(MeterLayout.F51)
        }
        return MeterLayout.entries
    }

    /**
     * Modes offered for selection. This list is narrower than getAllowedMeterModes, which
     * auto-detection uses. SPECTRO and HISTO offer no choice.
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
     * Targets that applyDetectedFormat may switch to. MODERN includes Surround7 and Atmos9 here
     * even though they are not offered for selection.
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
     * Under VU, only the Mix mode offers every scale. Other VU modes are locked to the VU scale.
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
     * The VU scale, in any style, allows only AVERAGE, matching what onMeterSlabelsChanged
     * enforces.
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
     * Track arrangement applies only to surround modes in CLASSIC or MODERN style. Otherwise the
     * list is empty.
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

    /**
     * Seeds the change trackers with the defaults so the first handler call compares against real
     * values.
     */
    init {
        previousMeterStyle = meterStyle
        lastMeterSlabels = meterSlabels
        lastMeterOption = meterOption
        lastMeterMode = meterMode
    }
}
