package com.bravirix.meter

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.text.rememberTextMeasurer
import kotlin.math.max
import kotlin.math.roundToInt

/* ── Histogram drawing ── */

@Composable
private fun HistogramCanvas(
    samples: List<RenderedSample>,
    session: MeterSession,
    theme: HistogramTheme,
    columnCount: Int,
    zoomLevel: Int,
    viewStart: Double,
    viewEnd: Double,
    targetLevel: Double,
    customTarget: Double,
    primaryMode: MeterMode,
    secondaryMode: MeterMode,
    overlayMode: MeterMode,
    modifier: Modifier = Modifier
) {
    val textMeasurer = rememberTextMeasurer()
    Canvas(modifier) {
        drawHistogramLayers(
            customTarget, targetLevel, textMeasurer, theme, zoomLevel, viewStart, viewEnd,
            columnCount, samples, overlayMode, primaryMode, secondaryMode, session
        )
    }
}

private fun DrawScope.drawHistogramBars(
    area: Rect,
    scale: HistogramScale,
    samples: List<RenderedSample>,
    mode: MeterMode,
    strokeColor: Color,
    fillColor: Color,
    strokeWidth: Float,
    rangeStart: Double,
    rangeEnd: Double,
    toX: (Double) -> Float,
    toY: (Double) -> Float
) {
    if (mode == MeterMode.OFF || samples.isEmpty()) return
    val bottom = area.bottom

    // First sample whose time is not before the visible range (one second of margin).
    val startSelector: (RenderedSample) -> Double = { levelFor(scale, it) }
    // Both searches assume samples are sorted by levelFor; the result is the half-open range
    // firstIndex until lastIndex, widened by 1.0 on each side so the lines run to the edges.
    val startKey = rangeStart - 1.0
    var firstIndex = 0
    var firstSearchEnd = samples.size
    while (firstIndex < firstSearchEnd) {
        val mid = (firstIndex + firstSearchEnd) / 2
        if (startSelector(samples[mid]) < startKey) {
            firstIndex = mid + 1
            continue
        }
        firstSearchEnd = mid
    }

    // First sample whose time is past the visible range (one second of margin).
    val endSelector: (RenderedSample) -> Double = { levelFor(scale, it) }
    val endKey = rangeEnd + 1.0
    var lastIndex = 0
    var lastSearchEnd = samples.size
    while (lastIndex < lastSearchEnd) {
        val mid = (lastIndex + lastSearchEnd) / 2
        if (endSelector(samples[mid]) <= endKey) {
            lastIndex = mid + 1
            continue
        }
        lastSearchEnd = mid
    }

    // Nothing lies in the widened range, so no paths are built.
    if (firstIndex >= lastIndex) return
    val visible = lastIndex - firstIndex
    val maxBars = max(1, area.width.toInt())
    // Past three samples per pixel, drawing every sample costs more than it shows, so buckets take
    // over; with 300 pixels that is beyond 900 visible samples.
    val tooDense = visible > maxBars * 3
    val fillPath = Path()
    val linePath = Path()
    var fillOpen = false
    var lineOpen = false
    var previousX = 0f
    var previousY = 0f
    var hasPreviousPoint = false
    var previousBucketTime = -1.0

    // A fill region ends with a drop from its last point to the bottom, then closes along the
    // bottom to where it started.
    fun closeFill(x: Float, y: Float) {
        if (!fillOpen) return
        fillPath.lineTo(x, y)
        fillPath.lineTo(x, bottom)
        fillPath.close()
        fillOpen = false
    }

    if (tooDense) {
        // Aggregate to maxBars buckets, keeping each bucket's lowest and highest level in time order.
        val bucketDuration = (rangeEnd - rangeStart) / maxBars
        var cursor = firstIndex
        for (bucket in 0 until maxBars) {
            val bucketEnd = rangeStart + (bucket + 1) * bucketDuration
            var minPeak = Double.POSITIVE_INFINITY
            var minPeakTime = 0.0
            var maxPeak = Double.NEGATIVE_INFINITY
            var maxPeakTime = 0.0
            var hasPeak = false
            var sawGap = false
            while (cursor < lastIndex && levelFor(scale, samples[cursor]) < bucketEnd) {
                val sample = samples[cursor]
                if (sample.isGap()) sawGap = true
                val peak = peakFor(scale, sample)
                // Peaks at or below -100 count as silence and add no point, though a gap sample
                // still ends the run.
                if (peak > -100.0) {
                    if (!hasPeak || peak < minPeak) {
                        minPeak = peak
                        minPeakTime = levelFor(scale, sample)
                    }
                    if (!hasPeak || peak > maxPeak) {
                        maxPeak = peak
                        maxPeakTime = levelFor(scale, sample)
                    }
                    hasPeak = true
                }
                cursor++
            }
            // A bucket with no usable peak draws nothing and leaves previousBucketTime alone, so
            // the next drawn bucket is measured against the last one that drew.
            if (!hasPeak) continue
            val bucketMiddle = rangeStart + (bucket + 0.5) * bucketDuration
            // A gap is a gap sample inside the bucket, or more than 1.5 between centres of buckets
            // that drew points; empty buckets set no centre, so skipping them can open a gap.
            val hasGap = sawGap || (previousBucketTime >= 0.0 && bucketMiddle - previousBucketTime > 1.5)
            if (hasGap && hasPreviousPoint) {
                closeFill(previousX, previousY)
                lineOpen = false
            }

            // The bucket's low and high are emitted in the order they happened, so the line keeps
            // the real rise or fall inside the bucket.
            val lowFirst = minPeakTime <= maxPeakTime
            val firstTime = if (lowFirst) minPeakTime else maxPeakTime
            val firstPeak = if (lowFirst) minPeak else maxPeak
            val secondTime = if (lowFirst) maxPeakTime else minPeakTime
            val secondPeak = if (lowFirst) maxPeak else minPeak
            val firstX = toX(firstTime)
            // Peaks beyond the scale are held at the top or bottom of the area.
            val firstY = toY(firstPeak).coerceIn(area.top, area.bottom)
            if (!lineOpen) {
                linePath.moveTo(firstX, firstY)
                lineOpen = true
            } else {
                linePath.lineTo(firstX, firstY)
            }
            if (mode == MeterMode.FILL) {
                if (!fillOpen) {
                    fillPath.moveTo(firstX, bottom)
                    fillPath.lineTo(firstX, firstY)
                    fillOpen = true
                } else {
                    fillPath.lineTo(firstX, firstY)
                }
            }
            previousX = firstX
            previousY = firstY
            hasPreviousPoint = true
            // When the low and high share one level value, only one point is added for the bucket.
            if (secondTime != firstTime) {
                val secondX = toX(secondTime)
                val secondY = toY(secondPeak).coerceIn(area.top, area.bottom)
                linePath.lineTo(secondX, secondY)
                if (fillOpen) {
                    fillPath.lineTo(secondX, secondY)
                }
                previousX = secondX
                previousY = secondY
            }
            previousBucketTime = bucketMiddle
        }
    } else {
        for (i in firstIndex until lastIndex) {
            val sample = samples[i]
            val peak = peakFor(scale, sample)
            val level = levelFor(scale, sample)
            val hasPeak = peak > -100.0
            // A gap is a gap sample or a jump of more than 1.5 since the last sample that had a
            // peak.
            val hasGap = sample.isGap() || (previousBucketTime >= 0.0 && level - previousBucketTime > 1.5)
            if (hasGap && hasPreviousPoint) {
                closeFill(previousX, previousY)
                lineOpen = false
            }
            val x = toX(level)
            val y = if (hasPeak) toY(peak).coerceIn(area.top, area.bottom) else bottom

            if (!lineOpen) {
                // A silent sample cannot start a run; it is skipped until a peak comes.
                if (!hasPeak) continue
                // After a break, the new run climbs up from the bottom instead of jumping straight
                // to the peak.
                if (hasPreviousPoint) {
                    linePath.moveTo(x, bottom)
                    linePath.lineTo(x, y)
                } else {
                    linePath.moveTo(x, y)
                }
                lineOpen = true
                if (mode == MeterMode.FILL) {
                    fillPath.moveTo(x, bottom)
                    fillPath.lineTo(x, y)
                    fillOpen = true
                }
            } else {
                linePath.lineTo(x, y)
                if (hasPeak) {
                    if (fillOpen) {
                        fillPath.lineTo(x, y)
                    }
                } else {
                    // A silent sample inside a run takes the line down to the bottom and ends the
                    // fill there, while the line run stays open.
                    closeFill(x, bottom)
                }
            }
            // Only points with a peak update the previous point, so gaps are measured from the
            // last real level.
            if (hasPeak) {
                previousX = x
                previousY = y
                hasPreviousPoint = true
                previousBucketTime = level
            }
        }
    }
    // Any fill still open at the end is closed at the last point so it is drawn as a shape.
    if (fillOpen && hasPreviousPoint) {
        closeFill(previousX, previousY)
    }

    // Clipping keeps strokes and caps near the edges, and the margin samples, inside the area.
    clipRect(area.left, area.top, area.right, area.bottom) {
        if (mode == MeterMode.FILL) {
            drawPath(fillPath, fillColor)
        }
        drawPath(linePath, strokeColor, style = Stroke(width = strokeWidth, cap = StrokeCap.Round, join = StrokeJoin.Round))
    }
}

/* ── Control callbacks ── */

private fun clearControllerHistory() {
    MeterController.get().clearHistory()
}

private fun resetSession() {
    MeterSession.get().reset()
}

private fun applyBarCountSlider(settings: MeterSettings, position: Double) {
    // Slider 0..1 maps onto 5..24 bars.
    settings.setBarCount((5 + (position * 19.0).roundToInt()).coerceIn(5, 24))
}

private fun applyWindowSlider(settings: MeterSettings, position: Float) {
    // Snap the window length to whole minutes, at least one.
    settings.setWindowSeconds(max(1, (MeterPresets.sliderToSeconds(position) / 60.0).roundToInt()) * 60.0)
}

private fun toggleWindow(settings: MeterSettings, currentSeconds: Double) {
    // A positive window turns off to 0; a window at 0 or below turns on at 480 seconds.
    settings.setWindowSeconds(if (currentSeconds > 0.0) 0.0 else 480.0)
}

private fun expandMenu(expanded: MutableState<Boolean>) {
    expanded.value = true
}

private fun collapseMenu(expanded: MutableState<Boolean>) {
    expanded.value = false
}

private fun cycleDisplayScale(current: Int) {
    val scales = listOf(1, 2, 3)
    val index = scales.indexOf(current)
    // A value not in the list counts as index 1, so the next scale is 3.
    val position = if (index < 0) 1 else index
    // Cycles 1, 2, 3 and back to 1.
    MeterController.get().setDisplayScale(scales[(position + 1) % scales.size])
}

private fun toggleLiveMode(settings: MeterSettings, enabled: Boolean) {
    settings.setLiveMode(!enabled)
}

private fun cyclePrimaryZone(settings: MeterSettings, zone: LoudnessZone) {
    settings.setPrimaryZone(zone.next().key())
}

private fun cyclePrimaryMode(settings: MeterSettings, mode: MeterMode) {
    settings.setPrimaryMode(mode.next().key())
}

private fun toggleOverlay(settings: MeterSettings, enabled: Boolean) {
    // Switching the overlay on always uses LINE mode.
    settings.setOverlayMode(if (enabled) MeterMode.OFF.key() else MeterMode.LINE.key())
}

private fun cycleSecondaryZone(settings: MeterSettings, zone: LoudnessZone) {
    settings.setSecondaryZone(zone.next().key())
}

private fun cycleSecondaryMode(settings: MeterSettings, mode: MeterMode) {
    settings.setSecondaryMode(mode.next().key())
}

private fun resetSettings(settings: MeterSettings) {
    settings.resetDefaults()
}

private fun updateCustomTarget(value: MutableDoubleState, newValue: Double) {
    value.doubleValue = newValue
}

private fun updateCustomLabel(label: MutableState<String>, text: String) {
    label.value = text
}

private fun clearCustomTarget(settings: MeterSettings, dialogVisible: MutableState<Boolean>) {
    settings.setCustomTarget(0.0)
    settings.setCustomTargetName("")
    // Keep the selection inside the preset list once the custom entry is gone.
    if (MeterController.selectedTargetIndex() >= MeterPresets.targets().size) {
        MeterController.get().selectTarget(MeterPresets.targets().size - 1)
    }
    dialogVisible.value = false
}

private fun dismissCustomTargetDialog(dialogVisible: MutableState<Boolean>) {
    dialogVisible.value = false
}

private fun saveCustomTarget(
    settings: MeterSettings,
    value: MutableDoubleState,
    label: MutableState<String>,
    dialogVisible: MutableState<Boolean>
) {
    settings.setCustomTarget(value.doubleValue)
    // Leading and trailing spaces are removed from the name before saving.
    settings.setCustomTargetName(label.value.trim())
    // The custom entry sits right after the presets.
    MeterController.get().selectTarget(MeterPresets.targets().size)
    dialogVisible.value = false
}
