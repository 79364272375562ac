/*
 * Saves, loads and deletes named presets held in one JSON object returned by readPresets. The
 * object is keyed by preset name, and each value is a flat JSON object of settings. Saving takes a
 * snapshot of the current settings and writes the whole object back. Loading applies only the keys
 * present, inside a restoringSettings window, then saves, re-sends meter states over UDP in a
 * staggered order and reapplies style, scale labels, option and mode. Deleting removes the key and
 * clears the last preset name if it matched. Save and delete refresh the preset name list, and
 * each successful path reports through showMessage.
 */
package com.bravirix.meter

import org.json.JSONArray
import org.json.JSONObject

/**
 * Writes a snapshot under the trimmed name and replaces any preset that already has that name.
 */
fun savePreset(settings: AppSettings, presetName: String) {
    val trimmed = presetName.trim()
    // A blank name or the name appSettings returns with no write and no message. The check runs
    // after trimming, so " appSettings " is refused as well.
    if (trimmed.isEmpty() || trimmed == "appSettings") return

    // The whole stored object is read first so that every other preset survives the write-back
    // below.
    val fullConfig = settings.readPresets()

    val payload = JSONObject().apply {
        put("halfRefreshRate", settings.isHalfRefreshRate)
        put("thirdRefreshRate", settings.isThirdRefreshRate)
        put("textSize", settings.getTextSize())
        put("showLoudness", settings.isShowLoudness())
        put("showTimecode", settings.isShowTimecode())
        // The cast picks the Object overload of put. In org.json, putting a null value removes the
        // key, so a null studio name leaves no key, and a later load keeps the current name.
        put("studioName", settings.getStudioName() as Any?)
        put("autoFormat", settings.isAutoFormat())
        put("showDialLoudness", settings.isShowDialLoudness())
        put("dialPercentView", settings.dialPercentView)
        put("dialIntegratedView", settings.dialIntegratedView)
        put("dialMomentaryView", settings.dialMomentaryView)
        put("loudnessIntegratedView", settings.loudnessIntegratedView)
        put("loudnessRangeView", settings.loudnessRangeView)
        put("loudnessMomentaryView", settings.loudnessMomentaryView)
        put("showTruePeak", settings.showTruePeak)
        put("showLeq", settings.showLeq)
        put("leqMode", settings.leqMode)
        put("leqIntegratedView", settings.leqIntegratedView)
        put("leqMomentaryView", settings.leqMomentaryView)
        put("loudnessGatingMode", settings.loudnessGatingMode)
        put("histoEbuMode", settings.histoEbuMode)
        put("histoAtscMode", settings.histoAtscMode)
        put("histoMomMode", settings.histoMomMode)
        put("histoWindowSec", settings.histoWindowSec)
        put("userTargetLUFS", settings.userTargetLUFS)
        put("userTargetLabel", settings.userTargetLabel as Any?)
        put("histoHalfSpan", settings.histoHalfSpan)
        put("histoEbuHistoMode", settings.histoEbuHistoMode)
        put("histoAtscHistoMode", settings.histoAtscHistoMode)
        put("showHistoCheckmarks", settings.showHistoCheckmarks)
        put("showLevelMeter", settings.showLevelMeter)
        put("showLabels", settings.showLabels)
        put("showPhaseMeter", settings.showPhaseMeter)
        put("showPhaseMeterText", settings.showPhaseMeterText)
        put("showVectorPhase", settings.showVectorPhase)
        put("showCenterPhaseMeter", settings.showCenterPhaseMeter)
        put("showChaName", settings.showChaName)
        put("vectorLines", settings.vectorLines)
        put("colorScheme", settings.colorScheme)
        put("showLtRt", settings.showLtRt)
        put("showScale", settings.showScale)
        // Enum-like settings are stored by their label, key or id and resolved back by lookup
        // functions in loadPreset.
        put("meterStyle", settings.meterStyle.label as Any?)
        put("trackArrangement", settings.trackArrangement.key as Any?)
        put("meterOption", settings.meterOption.key as Any?)
        put("meterMode", settings.meterMode.key as Any?)
        put("meterSlabels", settings.meterSlabels.key as Any?)
        put("meterStereoSource", settings.meterStereoSource.key as Any?)
        put("meterSpectroSource", settings.meterSpectroSource.id)
        put("lastPrefsSection", settings.lastPrefsSection.id as Any?)
        put("peakHoldTime", settings.peakHoldTime)
        put("infinitePeakHold", settings.infinitePeakHold)
        put("showPeakHold", settings.showPeakHold)
        put("smoothingFactor", settings.smoothingFactor)
        put("spectrumOffset", settings.spectrumOffset)
        put("showSmoothed", settings.showSmoothed)
        put("spectrumGrid", settings.spectrumGrid)
        put("spectrumAutoLevel", settings.spectrumAutoLevel)
        put("spectrumGradientPreset", settings.spectrumGradientPreset.key as Any?)
        // The labels are copied into a JSON array of strings. loadPreset restores them only if
        // their count still equals the channel count.
        put("channelLabels", JSONArray(settings.channelLabelsStore) as Any)
    }

    // put overwrites an existing entry of the same name, so saving twice under one name keeps only
    // the newer snapshot.
    fullConfig.put(trimmed, payload as Any)
    settings.writePresets(fullConfig)
    settings.setLastPresetName(trimmed)
    settings.updatePresetNames(fullConfig)
    settings.showMessage("Preset saved: \"$trimmed\"")
}

/**
 * The name is used exactly as given, with no trimming, so a padded name will not find a preset
 * that savePreset stored trimmed.
 */
fun loadPreset(settings: AppSettings, presetName: String) {
    val fullConfig = settings.readPresets()
    // A missing key or a value that is not a JSON object both count as not found, and nothing is
    // changed.
    val preset = fullConfig.optJSONObject(presetName, null as JSONObject?)
    if (preset == null) {
        settings.showMessage("Preset not found: \"$presetName\"")
        return
    }

    // The flag stays true while the values are applied, and the finally block always resets it.
    settings.restoringSettings = true

    try {
        // Each key is applied only when present, so an older preset that lacks a key leaves that
        // setting as it is. The opt default is the current value, so a stored value that cannot be
        // coerced to the type, such as "showLoudness": "yes", also keeps the current setting.
        if (preset.has("halfRefreshRate"))          settings.setHalfRefreshRate(preset.optBoolean("halfRefreshRate", settings.isHalfRefreshRate))
        if (preset.has("thirdRefreshRate"))         settings.setThirdRefreshRate(preset.optBoolean("thirdRefreshRate", settings.isThirdRefreshRate))
        if (preset.has("textSize"))                 settings.setTextSize(preset.optDouble("textSize", settings.getTextSize()))
        if (preset.has("showLoudness"))             settings.setShowLoudness(preset.optBoolean("showLoudness", settings.isShowLoudness()))
        if (preset.has("showTimecode"))             settings.setShowTimecode(preset.optBoolean("showTimecode", settings.isShowTimecode()))
        if (preset.has("studioName"))               settings.setStudioName(preset.optString("studioName", settings.getStudioName()))
        if (preset.has("autoFormat"))               settings.setAutoFormat(preset.optBoolean("autoFormat", settings.isAutoFormat()))
        if (preset.has("showDialLoudness"))         settings.setShowDialLoudness(preset.optBoolean("showDialLoudness", settings.isShowDialLoudness()))
        if (preset.has("dialPercentView"))          settings.setDialPercentView(preset.optBoolean("dialPercentView", settings.dialPercentView))
        if (preset.has("dialIntegratedView"))       settings.dialIntegratedView = preset.optBoolean("dialIntegratedView", settings.dialIntegratedView)
        if (preset.has("dialMomentaryView"))        settings.dialMomentaryView = preset.optBoolean("dialMomentaryView", settings.dialMomentaryView)
        if (preset.has("loudnessIntegratedView"))    settings.loudnessIntegratedView = preset.optBoolean("loudnessIntegratedView", settings.loudnessIntegratedView)
        if (preset.has("loudnessRangeView"))         settings.loudnessRangeView = preset.optBoolean("loudnessRangeView", settings.loudnessRangeView)
        if (preset.has("loudnessMomentaryView"))     settings.loudnessMomentaryView = preset.optBoolean("loudnessMomentaryView", settings.loudnessMomentaryView)
        if (preset.has("showTruePeak"))              settings.setShowTruePeak(preset.optBoolean("showTruePeak", settings.showTruePeak))
        if (preset.has("showLeq"))                   settings.showLeq = preset.optBoolean("showLeq", settings.showLeq)
        if (preset.has("leqMode"))                   settings.setLeqMode(preset.optInt("leqMode", settings.leqMode))
        if (preset.has("leqIntegratedView"))         settings.leqIntegratedView = preset.optBoolean("leqIntegratedView", settings.leqIntegratedView)
        if (preset.has("leqMomentaryView"))          settings.leqMomentaryView = preset.optBoolean("leqMomentaryView", settings.leqMomentaryView)
        if (preset.has("loudnessGatingMode"))        settings.setLoudnessGatingMode(preset.optInt("loudnessGatingMode", settings.loudnessGatingMode))
        if (preset.has("histoEbuMode"))              settings.setHistoEbuMode(preset.optInt("histoEbuMode", settings.histoEbuMode))
        if (preset.has("histoAtscMode"))             settings.setHistoAtscMode(preset.optInt("histoAtscMode", settings.histoAtscMode))
        if (preset.has("histoMomMode"))              settings.setHistoMomMode(preset.optInt("histoMomMode", settings.histoMomMode))
        if (preset.has("histoWindowSec"))            settings.setHistoWindowSec(preset.optDouble("histoWindowSec", settings.histoWindowSec))
        if (preset.has("userTargetLUFS"))            settings.userTargetLUFS = preset.optDouble("userTargetLUFS", settings.userTargetLUFS)
        if (preset.has("userTargetLabel"))           settings.userTargetLabel = preset.optString("userTargetLabel", settings.userTargetLabel)
        if (preset.has("histoHalfSpan"))             settings.setHistoHalfSpan(preset.optInt("histoHalfSpan", settings.histoHalfSpan))
        if (preset.has("histoEbuHistoMode"))         settings.setHistoEbuHistoMode(preset.optInt("histoEbuHistoMode", settings.histoEbuHistoMode))
        if (preset.has("histoAtscHistoMode"))        settings.setHistoAtscHistoMode(preset.optInt("histoAtscHistoMode", settings.histoAtscHistoMode))
        if (preset.has("showHistoCheckmarks"))       settings.setShowHistoCheckmarks(preset.optBoolean("showHistoCheckmarks", settings.showHistoCheckmarks))

        if (preset.has("showLevelMeter"))            settings.showLevelMeter = preset.optBoolean("showLevelMeter", settings.showLevelMeter)
        if (preset.has("showLabels"))                settings.showLabels = preset.optBoolean("showLabels", settings.showLabels)
        if (preset.has("showPhaseMeter"))            settings.showPhaseMeter = preset.optBoolean("showPhaseMeter", settings.showPhaseMeter)
        if (preset.has("showPhaseMeterText"))        settings.showPhaseMeterText = preset.optBoolean("showPhaseMeterText", settings.showPhaseMeterText)
        if (preset.has("showVectorPhase"))           settings.showVectorPhase = preset.optBoolean("showVectorPhase", settings.showVectorPhase)
        if (preset.has("showCenterPhaseMeter"))      settings.showCenterPhaseMeter = preset.optBoolean("showCenterPhaseMeter", settings.showCenterPhaseMeter)
        if (preset.has("showChaName"))               settings.showChaName = preset.optBoolean("showChaName", settings.showChaName)
        if (preset.has("vectorLines"))               settings.setVectorLines(preset.optBoolean("vectorLines", settings.vectorLines))
        if (preset.has("colorScheme"))               settings.colorScheme = preset.optBoolean("colorScheme", settings.colorScheme)
        if (preset.has("showLtRt"))                  settings.showLtRt = preset.optBoolean("showLtRt", settings.showLtRt)
        if (preset.has("showScale"))                 settings.setShowScale(preset.optBoolean("showScale", settings.showScale))
        // From here the lookups return null for an unknown label or key, for example one stored by
        // a build with different entries, and the setting is then left unchanged.
        if (preset.has("meterStyle"))                MeterStyle.findByLabel(preset.optString("meterStyle", ""))?.let { settings.setMeterStyle(it) }

        if (preset.has("trackArrangement"))          LoudnessStandard.findStyle(preset.optString("trackArrangement", ""))?.let { settings.trackArrangement = it }
        if (preset.has("meterOption"))               MeterOption.find(preset.optString("meterOption", ""))?.let { settings.meterOption = it }
        if (preset.has("meterMode"))                 ChannelLayout.find(preset.optString("meterMode", ""))?.let { settings.meterMode = it }
        if (preset.has("meterSlabels"))              MeterScale.scalesFor(preset.optString("meterSlabels", ""))?.let { settings.setMeterSlabels(it) }
        if (preset.has("meterStereoSource"))         StereoPair.findByName(preset.optString("meterStereoSource", ""))?.let { settings.meterStereoSource = it }
        // The id is read as an int. The default of 0 is used only when the stored value cannot be
        // read as a number.
        if (preset.has("meterSpectroSource"))        ChannelPresets.findById(preset.optInt("meterSpectroSource", 0))?.let { settings.setMeterSpectroSource(it) }
        if (preset.has("lastPrefsSection"))          SettingsPage.findById(preset.optString("lastPrefsSection", ""))?.let { settings.lastPrefsSection = it }

        if (preset.has("peakHoldTime"))              settings.peakHoldTime = preset.optDouble("peakHoldTime", settings.peakHoldTime)
        if (preset.has("infinitePeakHold"))          settings.setInfinitePeakHold(preset.optBoolean("infinitePeakHold", settings.infinitePeakHold))
        if (preset.has("showPeakHold"))              settings.showPeakHold = preset.optBoolean("showPeakHold", settings.showPeakHold)
        if (preset.has("smoothingFactor"))           settings.setSmoothingFactorLinear(preset.optDouble("smoothingFactor", settings.smoothingFactor))
        // JSON keeps the offset as a double, so it is read as a double and narrowed back to Float.
        if (preset.has("spectrumOffset"))            settings.spectrumOffset = preset.optDouble("spectrumOffset", settings.spectrumOffset.toDouble()).toFloat()
        if (preset.has("showSmoothed"))              settings.showSmoothed = preset.optBoolean("showSmoothed", settings.showSmoothed)
        if (preset.has("spectrumGrid"))              settings.spectrumGrid = preset.optBoolean("spectrumGrid", settings.spectrumGrid)
        if (preset.has("spectrumAutoLevel"))         settings.spectrumAutoLevel = preset.optBoolean("spectrumAutoLevel", settings.spectrumAutoLevel)
        if (preset.has("spectrumGradientPreset"))    SpectrumGradient.findGradientByName(preset.optString("spectrumGradientPreset", ""))?.let { settings.setSpectrumGradientPreset(it) }

        val labelsArr = preset.optJSONArray("channelLabels", null as JSONArray?)
        // The labels are replaced only when the array has one entry per channel. For example, 8
        // stored labels against 10 channel names leave the current labels untouched. Clearing
        // first means no old label survives next to the new ones.
        if (labelsArr != null && labelsArr.length() == AppSettings.channelNames.size) {
            settings.channelLabelsStore.clear()
            for (i in 0 until labelsArr.length()) settings.channelLabelsStore.add(labelsArr.getString(i))
        }
        // Settings are persisted before any UDP message is queued, so the stored state already
        // matches what is about to be sent.
        settings.saveSettings()

        // Re-send the restored states one after another with staggered delays
        val tc   = settings.isShowTimecode()
        // These are captured into locals so that each delayed lambda sends the value as restored
        // here, even if the settings change before the lambda runs.
        val loud = settings.isShowLoudness()
        val dial = settings.isShowDialLoudness()
        val leq  = settings.leqMode
        val gate = settings.loudnessGatingMode
        val udp  = MeterUdpClient.getInstance()

        // Loudness is sent at once; leq mode, dial anchor, timecode and gating mode follow at 150,
        // 300, 450 and 600 ms, so each change goes out on its own after the one before it.
        udp.loudnessEnabled = loud
        // A new scheduler on the UI thread queues the four sends without waiting for them.
        // loadPreset therefore returns and shows its message before the delayed sends run.
        MeterTaskScheduler(UiThread.get()).apply {
            postFunctionDelayed({ udp.setLeqMode(leq) }, 150L)
            postFunctionDelayed({ udp.dialAnchorEnabled = dial }, 300L)
            postFunctionDelayed({ udp.timecodeEnabled = tc }, 450L)
            postFunctionDelayed({ udp.setLoudnessGatingMode(gate) }, 600L)
        }

    } finally {
        // This runs even when a setter throws, so the flag is cleared and the four apply calls
        // still run. The exception still propagates, however, and the last preset name and message
        // below are skipped.
        settings.restoringSettings = false
        // The apply calls come after the flag is cleared, so they run as ordinary, non-restoring
        // updates on the restored values.
        settings.applyMeterStyle(settings.meterStyle)
        settings.applyMeterSlabels(settings.meterSlabels)
        settings.applyMeterOption(settings.meterOption)
        settings.applyMeterMode(settings.meterMode)
    }

    // This is reached only when the restore completes without an exception, and it records the
    // name as it was passed in.
    settings.setLastPresetName(presetName)
    settings.showMessage("Preset loaded: \"$presetName\"")
}

/**
 * A name that is not stored returns silently, with no write and no message.
 */
fun deletePreset(settings: AppSettings, presetName: String) {
    val fullConfig = settings.readPresets()
    if (!fullConfig.has(presetName)) return

    fullConfig.remove(presetName)
    settings.writePresets(fullConfig)

    // The last preset name is compared against the shared AppSettings value. It is cleared only if
    // it named the preset just deleted.
    if (AppSettings.lastPresetName == presetName) {
        settings.setLastPresetName(null)
    }
    settings.updatePresetNames(fullConfig)
    settings.showMessage("Preset deleted: \"$presetName\"")
}

/** Member forms the preset manager calls. */
@JvmName("deletePresetNamed")
fun AppSettings.deletePreset(presetName: String) = deletePreset(this, presetName)
/**
 * As with deletePresetNamed, the JVM name keeps this extension from clashing with the top-level
 * function that has the same JVM parameters.
 */
@JvmName("loadPresetNamed")
fun AppSettings.loadPreset(presetName: String) = loadPreset(this, presetName)

/** The channel labels stored in a preset, or null when it has none (or not one per channel). */
fun AppSettings.getChannelNamesForPreset(presetName: String): List<String>? =
    readPresets().optJSONObject(presetName, null as JSONObject?)?.optJSONArray("channelLabels", null as JSONArray?)
        ?.takeIf { it.length() == AppSettings.channelNames.size }?.let { a -> List(a.length()) { a.getString(it) } }
/**
 * This returns channelNames unchanged. It does not read any labels saved in a preset.
 */
fun AppSettings.getDefaultChannelNames(): List<String> = channelNames
/**
 * The existing list is emptied and refilled in place, so any holder of that list object sees the
 * new labels.
 */
fun AppSettings.setChannelLabels(labels: List<String>) { channelLabels.clear(); channelLabels.addAll(labels) }
