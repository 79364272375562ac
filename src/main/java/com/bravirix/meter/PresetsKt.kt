package com.bravirix.meter

import org.a.a
import org.a.c

/**
 * Snapshots the current settings under the trimmed name, makes it the last-used preset and
 * refreshes the preset name list.
 */
fun savePreset(settings: AppSettings, presetName: String) {
    val trimmed = presetName.trim()
    // A blank name, or one that is empty after trimming, is ignored, as is "appSettings", so that
    // name can never become a preset key.
    if (trimmed.isEmpty() || trimmed == "appSettings") return

    // The whole preset store is read, changed and written back, so the other presets are kept;
    // saving an existing name overwrites that entry.
    val fullConfig = settings.readPresets()

    val payload = c().apply {
        b("halfRefreshRate", settings.isHalfRefreshRate)
        b("thirdRefreshRate", settings.isThirdRefreshRate)
        b("textSize", settings.getTextSize())
        b("showLoudness", settings.isShowLoudness())
        b("showTimecode", settings.isShowTimecode())
        a("studioName", settings.getStudioName() as Any?)
        b("autoFormat", settings.isAutoFormat())
        b("showDialLoudness", settings.isShowDialLoudness())
        b("dialPercentView", settings.dialPercentView)
        b("dialIntegratedView", settings.dialIntegratedView)
        b("dialMomentaryView", settings.dialMomentaryView)
        b("loudnessIntegratedView", settings.loudnessIntegratedView)
        b("loudnessRangeView", settings.loudnessRangeView)
        b("loudnessMomentaryView", settings.loudnessMomentaryView)
        b("showTruePeak", settings.showTruePeak)
        b("showLeq", settings.showLeq)
        b("leqMode", settings.leqMode)
        b("leqIntegratedView", settings.leqIntegratedView)
        b("leqMomentaryView", settings.leqMomentaryView)
        b("loudnessGatingMode", settings.loudnessGatingMode)
        b("histoEbuMode", settings.histoEbuMode)
        b("histoAtscMode", settings.histoAtscMode)
        b("histoMomMode", settings.histoMomMode)
        b("histoWindowSec", settings.histoWindowSec)
        b("userTargetLUFS", settings.userTargetLUFS)
        a("userTargetLabel", settings.userTargetLabel as Any?)
        b("histoHalfSpan", settings.histoHalfSpan)
        b("histoEbuHistoMode", settings.histoEbuHistoMode)
        b("histoAtscHistoMode", settings.histoAtscHistoMode)
        b("showHistoCheckmarks", settings.showHistoCheckmarks)
        b("showLevelMeter", settings.showLevelMeter)
        b("showLabels", settings.showLabels)
        b("showPhaseMeter", settings.showPhaseMeter)
        b("showPhaseMeterText", settings.showPhaseMeterText)
        b("showVectorPhase", settings.showVectorPhase)
        b("showCenterPhaseMeter", settings.showCenterPhaseMeter)
        b("showChaName", settings.showChaName)
        b("vectorLines", settings.vectorLines)
        b("colorScheme", settings.colorScheme)
        b("showLtRt", settings.showLtRt)
        b("showScale", settings.showScale)
        // Enums are stored by label, key or id rather than by ordinal, and loadPreset resolves
        // them back through the matching find methods.
        a("meterStyle", settings.meterStyle.label as Any?)
        a("trackArrangement", settings.trackArrangement.key as Any?)
        a("meterOption", settings.meterOption.key as Any?)
        a("meterMode", settings.meterMode.key as Any?)
        a("meterSlabels", settings.meterSlabels.key as Any?)
        a("meterStereoSource", settings.meterStereoSource.key as Any?)
        b("meterSpectroSource", settings.meterSpectroSource.id)
        a("lastPrefsSection", settings.lastPrefsSection.id as Any?)
        b("peakHoldTime", settings.peakHoldTime)
        b("infinitePeakHold", settings.infinitePeakHold)
        b("showPeakHold", settings.showPeakHold)
        b("smoothingFactor", settings.smoothingFactor)
        a("spectrumOffset", settings.spectrumOffset)
        b("showSmoothed", settings.showSmoothed)
        b("spectrumGrid", settings.spectrumGrid)
        b("spectrumAutoLevel", settings.spectrumAutoLevel)
        a("spectrumGradientPreset", settings.spectrumGradientPreset.key as Any?)
        // Channel labels are stored as an array in the order of channelLabelsStore.
        a("channelLabels", org.a.a(settings.channelLabelsStore) as Any)
    }

    // Putting the payload under an existing name replaces the old preset of that name.
    fullConfig.a(trimmed, payload as Any)
    settings.writePresets(fullConfig)
    settings.setLastConnectedServerId(trimmed)
    settings.updatePresetNames(fullConfig)
    settings.showMessage("Preset saved: \"$trimmed\"")
}

/**
 * Only keys present in the preset are applied, so a preset saved before a setting existed leaves
 * that setting at its current value.
 */
fun loadPreset(settings: AppSettings, presetName: String) {
    val fullConfig = settings.readPresets()
    val preset = fullConfig.a(presetName, null as c?)
    if (preset == null) {
        settings.showMessage("Preset not found: \"$presetName\"")
        return
    }

    // Set before any setter runs and cleared in the finally block, so the setters below can tell a
    // bulk restore from a user change.
    settings.restoringSettings = true

    try {
        if (preset.a("halfRefreshRate"))          settings.setHalfRefreshRate(preset.a("halfRefreshRate", settings.isHalfRefreshRate))
        if (preset.a("thirdRefreshRate"))         settings.setThirdRefreshRate(preset.a("thirdRefreshRate", settings.isThirdRefreshRate))
        if (preset.a("textSize"))                 settings.setTextSize(preset.a("textSize", settings.getTextSize()))
        if (preset.a("showLoudness"))             settings.setShowLoudness(preset.a("showLoudness", settings.isShowLoudness()))
        if (preset.a("showTimecode"))             settings.setShowTimecode(preset.a("showTimecode", settings.isShowTimecode()))
        if (preset.a("studioName"))               settings.setStudioName(preset.a("studioName", settings.getStudioName()))
        if (preset.a("autoFormat"))               settings.setAutoFormat(preset.a("autoFormat", settings.isAutoFormat()))
        if (preset.a("showDialLoudness"))         settings.setShowDialLoudness(preset.a("showDialLoudness", settings.isShowDialLoudness()))
        if (preset.a("dialPercentView"))          settings.setDialPercentView(preset.a("dialPercentView", settings.dialPercentView))
        if (preset.a("dialIntegratedView"))       settings.dialIntegratedView = preset.a("dialIntegratedView", settings.dialIntegratedView)
        if (preset.a("dialMomentaryView"))        settings.dialMomentaryView = preset.a("dialMomentaryView", settings.dialMomentaryView)
        if (preset.a("loudnessIntegratedView"))    settings.loudnessIntegratedView = preset.a("loudnessIntegratedView", settings.loudnessIntegratedView)
        if (preset.a("loudnessRangeView"))         settings.loudnessRangeView = preset.a("loudnessRangeView", settings.loudnessRangeView)
        if (preset.a("loudnessMomentaryView"))     settings.loudnessMomentaryView = preset.a("loudnessMomentaryView", settings.loudnessMomentaryView)
        if (preset.a("showTruePeak"))              settings.setShowTruePeak(preset.a("showTruePeak", settings.showTruePeak))
        if (preset.a("showLeq"))                   settings.showLeq = preset.a("showLeq", settings.showLeq)
        if (preset.a("leqMode"))                   settings.setLeqMode(preset.a("leqMode", settings.leqMode))
        if (preset.a("leqIntegratedView"))         settings.leqIntegratedView = preset.a("leqIntegratedView", settings.leqIntegratedView)
        if (preset.a("leqMomentaryView"))          settings.leqMomentaryView = preset.a("leqMomentaryView", settings.leqMomentaryView)
        if (preset.a("loudnessGatingMode"))        settings.setLoudnessGatingMode(preset.a("loudnessGatingMode", settings.loudnessGatingMode))
        if (preset.a("histoEbuMode"))              settings.setHistoEbuMode(preset.a("histoEbuMode", settings.histoEbuMode))
        if (preset.a("histoAtscMode"))             settings.setHistoAtscMode(preset.a("histoAtscMode", settings.histoAtscMode))
        if (preset.a("histoMomMode"))              settings.setHistoMomMode(preset.a("histoMomMode", settings.histoMomMode))
        if (preset.a("histoWindowSec"))            settings.setHistoWindowSec(preset.a("histoWindowSec", settings.histoWindowSec))
        if (preset.a("userTargetLUFS"))            settings.userTargetLUFS = preset.a("userTargetLUFS", settings.userTargetLUFS)
        if (preset.a("userTargetLabel"))           settings.userTargetLabel = preset.a("userTargetLabel", settings.userTargetLabel)
        if (preset.a("histoHalfSpan"))             settings.setHistoHalfSpan(preset.a("histoHalfSpan", settings.histoHalfSpan))
        if (preset.a("histoEbuHistoMode"))         settings.setHistoEbuHistoMode(preset.a("histoEbuHistoMode", settings.histoEbuHistoMode))
        if (preset.a("histoAtscHistoMode"))        settings.setHistoAtscHistoMode(preset.a("histoAtscHistoMode", settings.histoAtscHistoMode))
        if (preset.a("showHistoCheckmarks"))       settings.setShowHistoCheckmarks(preset.a("showHistoCheckmarks", settings.showHistoCheckmarks))

        if (preset.a("showLevelMeter"))            settings.showLevelMeter = preset.a("showLevelMeter", settings.showLevelMeter)
        if (preset.a("showLabels"))                settings.showLabels = preset.a("showLabels", settings.showLabels)
        if (preset.a("showPhaseMeter"))            settings.showPhaseMeter = preset.a("showPhaseMeter", settings.showPhaseMeter)
        if (preset.a("showPhaseMeterText"))        settings.showPhaseMeterText = preset.a("showPhaseMeterText", settings.showPhaseMeterText)
        if (preset.a("showVectorPhase"))           settings.showVectorPhase = preset.a("showVectorPhase", settings.showVectorPhase)
        if (preset.a("showCenterPhaseMeter"))      settings.showCenterPhaseMeter = preset.a("showCenterPhaseMeter", settings.showCenterPhaseMeter)
        if (preset.a("showChaName"))               settings.showChaName = preset.a("showChaName", settings.showChaName)
        if (preset.a("vectorLines"))               settings.setVectorLines(preset.a("vectorLines", settings.vectorLines))
        if (preset.a("colorScheme"))               settings.colorScheme = preset.a("colorScheme", settings.colorScheme)
        if (preset.a("showLtRt"))                  settings.showLtRt = preset.a("showLtRt", settings.showLtRt)
        if (preset.a("showScale"))                 settings.setShowScale(preset.a("showScale", settings.showScale))
        // An unknown label resolves to null and leaves the current style unchanged instead of
        // failing the load.
        if (preset.a("meterStyle"))                MeterStyle.findByLabel(preset.a("meterStyle", ""))?.let { settings.setMeterStyle(it) }

        if (preset.a("trackArrangement"))          TrackArrangement.findStyle(preset.a("trackArrangement", ""))?.let { settings.trackArrangement = it }
        if (preset.a("meterOption"))               MeterOption.find(preset.a("meterOption", ""))?.let { settings.meterOption = it }
        if (preset.a("meterMode"))                 MeterMode.find(preset.a("meterMode", ""))?.let { settings.meterMode = it }
        if (preset.a("meterSlabels"))              MeterScaleLabels.find(preset.a("meterSlabels", ""))?.let { settings.setMeterSlabels(it) }
        if (preset.a("meterStereoSource"))         StereoSource.findByName(preset.a("meterStereoSource", ""))?.let { settings.meterStereoSource = it }
        if (preset.a("meterSpectroSource"))        SpectroSource.findById(preset.a("meterSpectroSource", 0))?.let { settings.setMeterSpectroSource(it) }
        if (preset.a("lastPrefsSection"))          PrefsSection.findById(preset.a("lastPrefsSection", ""))?.let { settings.lastPrefsSection = it }

        if (preset.a("peakHoldTime"))              settings.peakHoldTime = preset.a("peakHoldTime", settings.peakHoldTime)
        if (preset.a("infinitePeakHold"))          settings.setInfinitePeakHold(preset.a("infinitePeakHold", settings.infinitePeakHold))
        if (preset.a("showPeakHold"))              settings.showPeakHold = preset.a("showPeakHold", settings.showPeakHold)
        if (preset.a("smoothingFactor"))           settings.setSmoothingFactorLinear(preset.a("smoothingFactor", settings.smoothingFactor))
        // The value is read back as a Double and narrowed to Float, because that is the type the
        // preset read call takes here.
        if (preset.a("spectrumOffset"))            settings.spectrumOffset = preset.a("spectrumOffset", settings.spectrumOffset.toDouble()).toFloat()
        if (preset.a("showSmoothed"))              settings.showSmoothed = preset.a("showSmoothed", settings.showSmoothed)
        if (preset.a("spectrumGrid"))              settings.spectrumGrid = preset.a("spectrumGrid", settings.spectrumGrid)
        if (preset.a("spectrumAutoLevel"))         settings.spectrumAutoLevel = preset.a("spectrumAutoLevel", settings.spectrumAutoLevel)
        if (preset.a("spectrumGradientPreset"))    SpectrumGradientPreset.findGradientByName(preset.a("spectrumGradientPreset", ""))?.let { settings.setSpectrumGradientPreset(it) }

        val labelsArr = preset.a("channelLabels", null as a?)
        // The labels are replaced only when the array has one entry per channel name; a missing or
        // wrong-sized array leaves the current labels alone.
        if (labelsArr != null && labelsArr.a() == AppSettings.channelNames.size) {
            settings.channelLabelsStore.clear()
            for (i in 0 until labelsArr.a()) settings.channelLabelsStore.add(labelsArr.a(i))
        }
        // Persisted once after every field has been applied, rather than once per setter.
        settings.saveSettings()

        // Re-send the restored states one after another with staggered delays
        val tc   = settings.isShowTimecode()
        val loud = settings.isShowLoudness()
        val dial = settings.isShowDialLoudness()
        val gate = settings.loudnessGatingMode
        val udp  = MeterUdpClient.getInstance()

        // Loudness is sent at once; leq mode, dial anchor and timecode follow at 150, 300 and 450
        // ms, so each change goes out on its own after the one before it.
        udp.loudnessEnabled = loud
        MeterTaskScheduler(SingletonHolder.get()).apply {
            postFunctionDelayed({ udp.setLeqMode(gate) }, 150L)
            postFunctionDelayed({ udp.dialAnchorEnabled = dial }, 300L)
            postFunctionDelayed({ udp.timecodeEnabled = tc }, 450L)
        }

    } finally {
        // Cleared before the apply calls so they act on the restored values, even when a restore
        // step threw partway through.
        settings.restoringSettings = false
        settings.applyMeterStyle(settings.meterStyle)
        settings.applyMeterSlabels(settings.meterSlabels)
        settings.applyMeterOption(settings.meterOption)
        settings.applyMeterMode(settings.meterMode)
    }

    // Done only after a successful restore; a missing preset has already returned with a message.
    settings.setLastConnectedServerId(presetName)
    settings.showMessage("Preset loaded: \"$presetName\"")
}

fun deletePreset(settings: AppSettings, presetName: String) {
    val fullConfig = settings.readPresets()
    // Deleting a name that does not exist changes nothing and shows no message.
    if (!fullConfig.a(presetName)) return

    fullConfig.c(presetName)
    settings.writePresets(fullConfig)

    // The last-used marker is cleared only when it points at the preset being deleted.
    if (AppSettings.lastConnectedServerId == presetName) {
        settings.setLastConnectedServerId(null)
    }
    settings.updatePresetNames(fullConfig)
    settings.showMessage("Preset deleted: \"$presetName\"")
}
