/*
 * Draws a scrolling loudness timeline in Compose and provides the toolbar that controls it.
 * HistogramView reads stream modes, zones, window length and target from AppSettings and
 * MeterUdpClient. It works out the visible time range, asks SoundMeter for samples, and passes
 * everything through HistogramCanvas to drawLoudnessChart. The chart paints the frame, level
 * guides around the target, a tolerance band, time ticks, up to three streams and a playhead.
 * drawHistogramBars turns each stream into a line and optional fill, reducing the samples to
 * per-pixel low and high pairs when they are too dense. Toolbar callbacks write settings through
 * AppSettings extensions that save on every change, or send requests to MeterUdpClient.
 */
package com.bravirix.meter

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.IconButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.ranges.coerceIn

/* ── Histogram drawing ── */

@Composable
private fun HistogramCanvas(
    samples: List<RenderedSample>,
    session: SoundMeter,
    target: LoudnessTarget,
    markerStep: Int,
    majorStep: Int,
    minLufs: Double,
    maxLufs: Double,
    windowStart: Double,
    currentTime: Double,
    primaryMode: StreamMode,
    secondaryMode: StreamMode,
    overlayMode: StreamMode,
    modifier: Modifier = Modifier
) {
    // rememberTextMeasurer keeps one measurer across recompositions, so the labels redrawn on
    // every frame reuse its layout cache instead of creating a new measurer each time.
    val textMeasurer = rememberTextMeasurer()
    Canvas(modifier) {
        // The arguments are positional, so their order decides the mapping: overlayMode is drawn
        // as the momentary stream, primaryMode as EBU and secondaryMode as ATSC, and markerStep
        // and majorStep keep their own slots.
        drawLoudnessChart(
            currentTime, windowStart, textMeasurer, target, majorStep, minLufs, maxLufs,
            markerStep, samples, overlayMode, primaryMode, secondaryMode, session
        )
    }
}

/**
 * Draws one stream as a polyline, plus a filled area under it in FILL mode, clipped to area.
 * pickTime and pickLufs choose the stream's time and level fields from each sample. Levels at or
 * below -100 count as no peak. A sample flagged getGapBefore, or more than 1.5 s after the last
 * drawn point, ends the current run, so the line does not bridge missing data.
 */
private fun drawHistogramBars(
    receiver: DrawScope,
    area: Rect,
    stream: LoudnessPoint,
    samples: List<RenderedSample>,
    mode: StreamMode,
    strokeColor: Color,
    fillColor: Color,
    strokeWidth: Float,
    rangeStart: Double,
    rangeEnd: Double,
    toX: (Double) -> Float,
    toY: (Double) -> Float
) {
    // OFF draws nothing, and an empty list leaves nothing to search.
    if (mode == StreamMode.OFF || samples.isEmpty()) return
    val bottom = area.bottom

    // First sample whose time is not before the visible range (one second of margin).
    val startSelector: (RenderedSample) -> Double = { pickTime(stream, it) }
    // Both searches assume samples are sorted by pickTime; the result is the half-open range
    // firstIndex until lastIndex, widened by 1.0 on each side so the lines run to the edges.
    val startKey = rangeStart - 1.0
    // Lower-bound search: firstIndex ends as the number of samples timed before startKey. For
    // example, times 0, 1, 2, 3 with rangeStart 2.5 give key 1.5 and firstIndex 2.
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
    val endSelector: (RenderedSample) -> Double = { pickTime(stream, it) }
    val endKey = rangeEnd + 1.0
    // Upper-bound search: lastIndex ends as the number of samples timed at or before endKey. With
    // the same times and rangeEnd 2.5, the key is 3.5 and lastIndex is 4.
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

    // No sample falls in the widened range.
    if (firstIndex >= lastIndex) return
    val visible = lastIndex - firstIndex
    // One bucket per whole pixel of width, and at least one so a zero-width area still divides. A
    // 600 px plot with 2000 visible samples is too dense (2000 > 1800) and gets aggregated; 1500
    // samples are drawn one by one.
    val maxBars = max(1, area.width.toInt())
    val tooDense = visible > maxBars * 3
    // Shared drawing state. fillPath collects closed polygons down to the bottom and linePath the
    // polyline. fillOpen and lineOpen mark a subpath in progress. previousX and previousY hold the
    // last drawn point, and previousBucketTime holds its time, with -1 meaning nothing is drawn
    // yet, for the 1.5 s gap test.
    val fillPath = Path()
    val linePath = Path()
    var fillOpen = false
    var lineOpen = false
    var previousX = 0f
    var previousY = 0f
    var hasPreviousPoint = false
    var previousBucketTime = -1.0

    // Ends the open fill polygon: a segment to (x, y), a drop to the bottom, then close() back to
    // the subpath start, which is always on the bottom. This gives the polygon a flat base. It
    // does nothing when no fill is open.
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
        // The cursor is shared across buckets, so each visible sample is read once and the whole
        // pass stays linear in the slice length.
        var cursor = firstIndex
        var carriedGap = false
        for (bucket in 0 until maxBars) {
            val bucketEnd = rangeStart + (bucket + 1) * bucketDuration
            var minPeak = Double.POSITIVE_INFINITY
            var minPeakTime = 0.0
            var maxPeak = Double.NEGATIVE_INFINITY
            var maxPeakTime = 0.0
            var hasPeak = false
            var sawGap = carriedGap
            // Samples are consumed while they fall before this bucket's end. This relies on the
            // same time ordering as the searches.
            while (cursor < lastIndex && pickTime(stream, samples[cursor]) < bucketEnd) {
                val sample = samples[cursor]
                if (sample.getGapBefore()) sawGap = true
                val peak = pickLufs(stream, sample)
                if (peak > -100.0) {
                    // The first usable peak seeds both extremes. The strict comparisons keep the
                    // earliest time when a level repeats.
                    if (!hasPeak || peak < minPeak) {
                        minPeak = peak
                        minPeakTime = pickTime(stream, sample)
                    }
                    if (!hasPeak || peak > maxPeak) {
                        maxPeak = peak
                        maxPeakTime = pickTime(stream, sample)
                    }
                    hasPeak = true
                }
                cursor++
            }
            // A bucket with no usable peak draws nothing and leaves previousBucketTime alone, so
            // the next drawn bucket is measured against the last one that drew; its gap sample
            // is carried to that bucket.
            carriedGap = sawGap && !hasPeak
            if (!hasPeak) continue
            val bucketMiddle = rangeStart + (bucket + 0.5) * bucketDuration
            // Adjacent buckets lie one bucketDuration apart, so with 0.8 s buckets a single
            // skipped bucket gives 1.6 > 1.5 and breaks the line.
            val hasGap = sawGap || (previousBucketTime >= 0.0 && bucketMiddle - previousBucketTime > 1.5)
            // Closing the fill at the last point and clearing lineOpen makes the next point start
            // a separate subpath instead of drawing a connecting segment.
            if (hasGap && hasPreviousPoint) {
                closeFill(previousX, previousY)
                lineOpen = false
            }

            // The two extremes are emitted in time order so the line keeps moving rightward. When
            // both times are equal, the low peak counts as first.
            val lowFirst = minPeakTime <= maxPeakTime
            val firstTime = if (lowFirst) minPeakTime else maxPeakTime
            val firstPeak = if (lowFirst) minPeak else maxPeak
            val secondTime = if (lowFirst) maxPeakTime else minPeakTime
            val secondPeak = if (lowFirst) maxPeak else minPeak
            val firstX = toX(firstTime)
            // Peaks beyond the stream are held at the top or bottom of the area.
            val firstY = toY(firstPeak).coerceIn(area.top, area.bottom)
            if (!lineOpen) {
                linePath.moveTo(firstX, firstY)
                lineOpen = true
            } else {
                linePath.lineTo(firstX, firstY)
            }
            // A fill subpath starts on the bottom, so closeFill's close() returns along the
            // baseline.
            if (mode == StreamMode.FILL) {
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
            // When the low and high share a time, such as a bucket with one usable sample, only
            // one point is added.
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
            // In this branch the gap clock holds the bucket middle, not a sample time.
            previousBucketTime = bucketMiddle
        }
    } else {
        // Sparse case: one point per sample, with silent samples drawn at the bottom edge.
        for (i in firstIndex until lastIndex) {
            val sample = samples[i]
            val peak = pickLufs(stream, sample)
            val time = pickTime(stream, sample)
            val hasPeak = peak > -100.0
            // For example, points drawn at 10.0 s and then a sample at 11.6 s break the run, since
            // 1.6 > 1.5.
            val hasGap = sample.getGapBefore() || (previousBucketTime >= 0.0 && time - previousBucketTime > 1.5)
            if (hasGap && hasPreviousPoint) {
                closeFill(previousX, previousY)
                lineOpen = false
            }
            val x = toX(time)
            val y = if (hasPeak) toY(peak).coerceIn(area.top, area.bottom) else bottom

            if (!lineOpen) {
                // A run only starts on a sample with a peak. Silent samples before it are skipped
                // without updating the previous point.
                if (!hasPeak) continue
                // After a gap the new run rises from the bottom at its first x; the very first run
                // starts directly at its first point.
                if (hasPreviousPoint) {
                    linePath.moveTo(x, bottom)
                    linePath.lineTo(x, y)
                } else {
                    linePath.moveTo(x, y)
                }
                lineOpen = true
                if (mode == StreamMode.FILL) {
                    fillPath.moveTo(x, bottom)
                    fillPath.lineTo(x, y)
                    fillOpen = true
                }
            } else {
                // Silent samples are still added to an open line, at the bottom, so the stroke
                // dips to the floor.
                linePath.lineTo(x, y)
                if (hasPeak) {
                    if (fillOpen) {
                        fillPath.lineTo(x, y)
                    } else if (mode == StreamMode.FILL) {
                        fillPath.moveTo(x, bottom)
                        fillPath.lineTo(x, y)
                        fillOpen = true
                    }
                } else {
                    // A silent sample inside a run takes the line down to the bottom and ends the
                    // fill there, while the line run stays open; the next peak starts a new fill.
                    closeFill(x, bottom)
                }
            }
            // Only samples with a peak move the gap clock. Silence lasting more than 1.5 s
            // therefore trips the gap test on the next sample and ends the run.
            if (hasPeak) {
                previousX = x
                previousY = y
                hasPreviousPoint = true
                previousBucketTime = time
            }
        }
    }
    // Any fill still open is closed at the last drawn point.
    if (fillOpen && hasPreviousPoint) {
        closeFill(previousX, previousY)
    }

    // Clipping keeps the 1 s margins, the round caps and the held-at-edge peaks inside the plot,
    // away from the axis labels. The fill is painted first, so the stroke lies on top of it.
    receiver.clipRect(area.left, area.top, area.right, area.bottom) {
        if (mode == StreamMode.FILL) {
            drawPath(fillPath, fillColor)
        }
        drawPath(linePath, strokeColor, style = Stroke(width = strokeWidth, cap = StrokeCap.Round, join = StrokeJoin.Round))
    }
}

/* ── Control callbacks ── */

private fun clearControllerHistory() {
    // Asks the UDP client for a remote loudness reset; the clear button pairs it with
    // resetSession, so local history is cleared too.
    MeterUdpClient.getInstance().requestLoudnessReset()
}

private fun resetSession() {
    SoundMeter.reset()
}

/**
 * Worked example: position 0.5 gives 5 + round(9.5) = 15. The view's slider reads back (halfSpan -
 * 5) / 19, which is the inverse of this mapping.
 */
private fun applyBarCountSlider(settings: AppSettings, position: Double) {
    // Slider 0..1 maps onto 5..24 bars.
    settings.setBarCount((5 + (position * 19.0).roundToInt()).coerceIn(5, 24))
}

/**
 * For example, a level of 450 s gives 7.5 minutes, which rounds to 8, so 480 s is stored. Any
 * level under 90 s ends up as 60 s.
 */
private fun applyWindowSlider(settings: AppSettings, position: Double) {
    // Snap the window length to whole minutes, at least one.
    settings.setWindowSeconds(max(1, (LoudnessPresets.normalizedToLevel(position) / 60.0).roundToInt()) * 60.0)
}

private fun toggleWindow(settings: AppSettings, currentSeconds: Double) {
    // Any positive window switches to Auto (0); Auto switches back to 480 s.
    settings.setWindowSeconds(if (currentSeconds > 0.0) 0.0 else 480.0)
}

private fun expandMenu(expanded: MutableState<Boolean>) {
    expanded.value = true
}

private fun collapseMenu(expanded: MutableState<Boolean>) {
    expanded.value = false
}

/**
 * Cycles 1 → 2 → 3 → 1. A value not in the list is treated as position 1, so the next value sent
 * is 3.
 */
private fun cycleDisplayScale(current: Int) {
    val scales = listOf(1, 2, 3)
    val index = scales.indexOf(current)
    val position = if (index < 0) 1 else index
    MeterUdpClient.getInstance().setHistoZone(scales[(position + 1) % scales.size])
}

/**
 * Stores the negation of the value shown on the button.
 */
private fun toggleCheckmarks(settings: AppSettings, enabled: Boolean) {
    settings.setShowCheckmarks(!enabled)
}

/**
 * Stores the key of the zone after the current one. An out-of-range key read back in the view
 * falls back to a default.
 */
private fun cyclePrimaryZone(settings: AppSettings, zone: PseudoMode) {
    settings.setPrimaryZone(zone.next().key())
}

private fun cyclePrimaryMode(settings: AppSettings, mode: StreamMode) {
    settings.setPrimaryMode(mode.next().key())
}

private fun toggleOverlay(settings: AppSettings, enabled: Boolean) {
    // enabled means the overlay is currently on, so the button switches only between OFF and LINE,
    // never FILL.
    settings.setOverlayMode(if (enabled) StreamMode.OFF.key() else StreamMode.LINE.key())
}

private fun cycleSecondaryZone(settings: AppSettings, zone: PseudoMode) {
    settings.setSecondaryZone(zone.next().key())
}

private fun cycleSecondaryMode(settings: AppSettings, mode: StreamMode) {
    settings.setSecondaryMode(mode.next().key())
}

private fun resetSettings(settings: AppSettings) {
    settings.resetDefaults()
}

private fun updateCustomTarget(value: MutableDoubleState, newValue: Double) {
    value.doubleValue = newValue
}

private fun updateCustomLabel(label: MutableState<String>, text: String) {
    label.value = text
}

/**
 * A stored target of 0.0 is what the view treats as having no custom entry, so it drops out of the
 * target menu.
 */
private fun clearCustomTarget(settings: AppSettings, dialogVisible: MutableState<Boolean>) {
    settings.setCustomTarget(0.0)
    settings.setCustomTargetName("")
    // Keep the selection inside the preset list once the custom entry is gone.
    if (MeterUdpClient.getTargetIndex() >= LoudnessPresets.getPresets().size) {
        MeterUdpClient.getInstance().setHistoTarget(LoudnessPresets.getPresets().size - 1)
    }
    dialogVisible.value = false
}

private fun dismissCustomTargetDialog(dialogVisible: MutableState<Boolean>) {
    dialogVisible.value = false
}

/**
 * Persists the dialog values and selects the custom slot at index presets.size. An empty label
 * after trim is shown as "Custom" by the view.
 */
private fun saveCustomTarget(
    settings: AppSettings,
    value: MutableDoubleState,
    label: MutableState<String>,
    dialogVisible: MutableState<Boolean>
) {
    settings.setCustomTarget(value.doubleValue)
    settings.setCustomTargetName(label.value.trim())
    // The custom entry sits right after the presets.
    MeterUdpClient.getInstance().setHistoTarget(LoudnessPresets.getPresets().size)
    dialogVisible.value = false
}

/**
 * Turns the layer -90 degrees and shifts it 79 dp left, converted to pixels with the layer's own
 * density.
 */
private fun rotateForAxis(layer: GraphicsLayerScope) {
    layer.rotationZ = -90.0F
    layer.translationX = -with(layer) { 79.0F.dp.toPx() }
}

/**
 * Linear map with maxLufs at the top and minLufs at the bottom; the level is clamped first. Note
 * that max comes before min in the parameter list. Example: top 8, height 200, range -33 to -13
 * and level -23 give 8 + 0.5 × 200 = 108.
 */
fun yForLevel(
    rect: Rect,
    maxLufs: Double,
    minLufs: Double,
    level: Double,
) = rect.top + ((maxLufs - level.coerceIn(minLufs, maxLufs)) / (maxLufs - minLufs)).toFloat() * rect.height

/**
 * Unclamped: start maps to the left edge and start + span to the right edge. Times outside the
 * window land outside the rect, where clipping hides them.
 */
private fun xForTime(
    rect: Rect,
    start: Double,
    span: Double,
    time: Double,
) = rect.left + ((time - start) / span).toFloat() * rect.width

/**
 * Exponential moving average. The first finite reading is taken as is, and infinite or NaN
 * readings are ignored and return the last value, which is NEGATIVE_INFINITY before any reading.
 * Example with alpha 0.15: value -20 and level -10 give -18.5.
 */
class SmoothFilter(val alpha: Double = 0.15) {
    private var value = Double.NEGATIVE_INFINITY
    private var hasValue = false

    fun smooth(level: Double): Double {
        if (level.isInfinite() || level.isNaN()) return value
        if (!hasValue) {
            value = level
            hasValue = true
            return value
        }
        value += alpha * (level - value)
        return value
    }

    /**
     * Returns the filter to its empty state, so the next finite reading is taken unsmoothed.
     */
    fun reset() {
        value = Double.NEGATIVE_INFINITY
        hasValue = false
    }
}

/**
 * Paints in back-to-front order: background, border, level guides, tolerance band, target line,
 * time grid, three streams, idle hint, then playhead. The plot is inset 50 px on the left for
 * level labels, 22 px at the bottom for time labels and 8 px elsewhere. These insets are raw
 * pixels, not dp.
 */
private fun DrawScope.drawLoudnessChart(
    currentTime: Double,
    windowStart: Double,
    textMeasurer: TextMeasurer,
    marker: LoudnessTarget,
    majorStep: Int,
    minLufs: Double,
    maxLufs: Double,
    markerStep: Int,
    samples: List<RenderedSample>,
    momMode: StreamMode,
    ebuMode: StreamMode,
    atscMode: StreamMode,
    session: SoundMeter,
    drawScope: DrawScope = this,
) {
    val bounds = Rect(Offset.Zero, drawScope.size)
    drawScope.drawRoundRect(
        Color(0xFF1A2129), size = bounds.size, cornerRadius = CornerRadius(8.0f, 8.0f),
    )
    drawScope.drawRoundRect(
        Color(0xFF334555), size = bounds.size, cornerRadius = CornerRadius(8.0f, 8.0f),
        style = Stroke(1.0f),
    )
    val plot =
        Rect(
            bounds.left + 50.0f,
            bounds.top + 8.0f,
            bounds.right - 8.0f,
            bounds.bottom - 22.0f,
        )
    // A plot 10 px or smaller in either direction gets only the frame.
    if (plot.width <= 10.0f ||
        plot.height <= 10.0f
    ) {} else {
        val span = currentTime - windowStart
        // A zero or negative span would divide by zero in xForTime, so nothing inside the frame is
        // drawn.
        if (span <= 0.0) return
        val guideYOf = { level: Double -> yForLevel(plot, maxLufs, minLufs, level) }
        // The view passes a level range of exactly target ± majorStep, so these guides sit on the
        // plot's top and bottom edges. The 0.01 tolerance keeps them despite floating-point
        // rounding.
        for (offset in listOf(-majorStep.toDouble(), majorStep.toDouble())) {
            val level = marker.lufs + offset
            if (!(level < minLufs - 0.01) && !(level > maxLufs + 0.01)) {
                val y = guideYOf.invoke(level)
                drawScope.drawLine(
                    Color.White.copy(alpha = 0.18f),
                    Offset(plot.left, y), Offset(plot.right, y), 1.0f,
                )
                val label = level.roundToInt().toString()
                val fontSize = 11.sp
                val textColor = Color.White.copy(alpha = 0.65f)
                drawScope.drawText(
                    textMeasurer.measure(
                        label,
                        TextStyle(
                            color = textColor, fontSize = fontSize,
                        ),
                    ),
                    topLeft = Offset(bounds.left + 10.0f, y - 6.0f),
                )
            }
        }
        // Faint half-step guides, drawn only when the major step is at least 10 LU.
        if (majorStep >= 10) {
            for (offset in listOf(-majorStep * 0.5, majorStep * 0.5)) {
                val level = marker.lufs + offset
                if (!(level < minLufs - 0.01) && !(level > maxLufs + 0.01)) {
                    val y = guideYOf.invoke(level)
                    drawScope.drawLine(
                        Color.White.copy(alpha = 0.07f),
                        Offset(plot.left, y), Offset(plot.right, y), 1.0f,
                    )
                }
            }
        }
        val bandYOf = { level: Double -> yForLevel(plot, maxLufs, minLufs, level) }
        // The band is drawn only when both edges fit within the level range, allowing 0.1 of
        // tolerance. In the view, markerStep is the ±1, 2 or 3 LU display scale.
        val band = markerStep.toDouble()
        if (!(marker.lufs + band > maxLufs + 0.1) && !(marker.lufs - band < minLufs - 0.1)) {
            val bandTop = bandYOf.invoke(marker.lufs + band)
            val bandBottom = bandYOf.invoke(marker.lufs - band)
            drawScope.drawRect(
                Color.White.copy(alpha = 0.04f),
                Offset(plot.left, bandTop), Size(plot.width, bandBottom - bandTop),
            )
            // Dashes are 6 px on and 4 px off, starting at phase 0.
            val pathEffects = PathEffect.Companion
            val intervals = floatArrayOf(6f, 4f)
            val dashEffect =
                pathEffects.dashPathEffect(
                    intervals,
                    0.0f,
                )
            for (lineY in listOf(bandTop, bandBottom)) {
                drawScope.drawLine(
                    Color.White.copy(alpha = 0.22f),
                    Offset(plot.left, lineY), Offset(plot.right, lineY), 1.0f, pathEffect = dashEffect,
                )
            }
        }
        val markerYOf = { level: Double -> yForLevel(plot, maxLufs, minLufs, level) }
        val markerY = markerYOf.invoke(marker.lufs)
        drawScope.drawLine(
            Color.White.copy(alpha = 0.35f), Offset(plot.left, markerY),
            Offset(plot.right, markerY), 1.0f,
        )
        // toInt truncates toward zero, so -23.5 is labelled "-23", whereas the guide labels use
        // roundToInt.
        val markerLabel = marker.lufs.toInt().toString()
        val markerFontSize = 14.sp
        val bold = FontWeight.Normal
        val markerColor = Color.White.copy(alpha = 0.75f)
        drawScope.drawText(
            textMeasurer.measure(
                markerLabel,
                TextStyle(
                    color = markerColor, fontSize = markerFontSize, fontWeight = bold,
                ),
            ),
            topLeft = Offset(bounds.left + 12.0f, markerY - 6.0f),
        )
        val tickXOf = { time: Double -> xForTime(plot, windowStart, span, time) }
        val ds = listOf(1.0, 2.0, 5.0, 10.0, 30.0, 60.0, 120.0, 300.0, 600.0, 1800.0, 3600.0)
        // Smallest step giving at most about six labels across the window.
        var step = ds.get(0)
        for (candidate in ds) {
            if (candidate >= span / 6.0) {
                step = candidate
                break
            }
        }
        // First multiple of step at or after windowStart; start 130 s with step 120 s gives 240 s.
        val firstTick = Math.ceil(windowStart / step) * step
        val timeFontSize = 10.sp
        val timeColor = Color.White.copy(alpha = 0.55f)
        val timeStyle =
            TextStyle(
                color = timeColor, fontSize = timeFontSize,
            )
        var tick = firstTick
        // The 0.001 tolerance keeps a tick landing exactly on currentTime despite floating-point
        // error.
        while (tick <= currentTime + 0.001) {
            val x = tickXOf.invoke(tick)
            if (x >= plot.left - 1.0f &&
                x <= plot.right + 1.0f
            ) {
                drawScope.drawLine(
                    Color.White.copy(alpha = 0.1f),
                    Offset(x, plot.top), Offset(x, plot.bottom), 1.0f,
                )
                // Seconds become h:mm:ss when an hour or more, otherwise m:ss; 3725 gives
                // "1:02:05" and 125 gives "2:05".
                val rounded = tick.roundToInt()
                val hours = rounded / 3600
                val minutes = rounded % 3600 / 60
                val seconds = rounded % 60
                val timeLabel =
                    if (hours > 0) {
                        String.format("%d:%02d:%02d", hours, minutes, seconds)
                    } else {
                        String.format(
                            "%d:%02d",
                            minutes,
                            seconds,
                        )
                    }
                // Shifting 22 px left roughly centres the label under its grid line.
                drawScope.drawText(
                    textMeasurer.measure(timeLabel, timeStyle),
                    topLeft = Offset(
                        x - 22.0f,
                        plot.bottom + 2.0f,
                    ),
                )
            }
            tick += step
        }
        // The streams are drawn momentary, then EBU, then ATSC, so each later, thicker stroke
        // covers the earlier ones where they overlap.
        drawHistogramBars(
            receiver = drawScope,
            area = plot,
            stream = LoudnessPoint.MOMENTARY,
            samples = samples,
            mode = momMode,
            strokeColor = Color(0xFFFFA500).copy(alpha = 0.75f),
            fillColor = Color(0xFFFFA500).copy(alpha = 0.18f),
            strokeWidth = 1.0f,
            rangeStart = windowStart,
            rangeEnd = currentTime,
            toX = { time: Double -> xForTime(plot, windowStart, span, time) },
            toY = { level: Double -> yForLevel(plot, maxLufs, minLufs, level) },
        )
        drawHistogramBars(
            receiver = drawScope,
            area = plot,
            stream = LoudnessPoint.EBU,
            samples = samples,
            mode = ebuMode,
            strokeColor = Color(0xFF59A6FF),
            fillColor = Color(0xFF59A6FF).copy(alpha = 0.3f),
            strokeWidth = 1.5f,
            rangeStart = windowStart,
            rangeEnd = currentTime,
            toX = { time: Double -> xForTime(plot, windowStart, span, time) },
            toY = { level: Double -> yForLevel(plot, maxLufs, minLufs, level) },
        )
        drawHistogramBars(
            receiver = drawScope,
            area = plot,
            stream = LoudnessPoint.ATSC,
            samples = samples,
            mode = atscMode,
            strokeColor = Color(0xFF44FF99),
            fillColor = Color(0xFF44FF99).copy(alpha = 0.22f),
            strokeWidth = 2.0f,
            rangeStart = windowStart,
            rangeEnd = currentTime,
            toX = { time: Double -> xForTime(plot, windowStart, span, time) },
            toY = { level: Double -> yForLevel(plot, maxLufs, minLufs, level) },
        )
        // The hint position is an approximate centre using fixed offsets, not the measured text
        // width.
        if (!session.isEnabled) {
            val hintFontSize = 13.sp
            val hintColor = Color.White.copy(alpha = 0.3f)
            drawScope.drawText(
                textMeasurer.measure(
                    "Play audio to build the loudness timeline",
                    TextStyle(
                        color = hintColor, fontSize = hintFontSize,
                    ),
                ),
                topLeft = Offset(
                    bounds.width / 2.0f - 90.0f,
                    bounds.height / 2.0f - 30.0f,
                ),
            )
        }
        // The playhead is drawn only for a non-negative time within the window, allowing half a
        // second of slack at either end.
        val playhead = session.currentTime
        if (playhead >= 0.0 &&
            playhead >= windowStart - 0.5 && playhead <= currentTime + 0.5
        ) {
            val playheadX =
                xForTime(plot, windowStart, span, playhead)
            drawScope.drawLine(
                Color.White.copy(alpha = 0.8f),
                Offset(playheadX, plot.top), Offset(playheadX, plot.bottom), 1.0f,
            )
            // Small downward triangle on the top edge of the plot.
            val arrow = Path()
            arrow.moveTo(playheadX - 4.0f, plot.top)
            arrow.lineTo(playheadX + 4.0f, plot.top)
            arrow.lineTo(playheadX, plot.top + 6.0f)
            arrow.close()
            drawScope.drawPath(
                arrow,
                Color.White.copy(alpha = 0.9f),
            )
        }
    }
}

/**
 * EBU uses the sample's base timeSec, while ATSC and momentary carry their own timestamps; all
 * three must be sorted for drawHistogramBars' searches.
 */
private fun pickTime(
    point: LoudnessPoint,
    sample: RenderedSample,
) = when (point) {
    LoudnessPoint.ATSC -> sample.atscTimeSec
    LoudnessPoint.MOMENTARY -> sample.momTimeSec
    LoudnessPoint.EBU -> sample.timeSec
}

/**
 * Returns the level field that matches the time field picked by pickTime for the same stream.
 */
private fun pickLufs(
    point: LoudnessPoint,
    sample: RenderedSample,
) = when (point) {
    LoudnessPoint.ATSC -> sample.atscLufs
    LoudnessPoint.MOMENTARY -> sample.momLufs
    LoudnessPoint.EBU -> sample.ebuLufs
}

/* ── Histogram view ── */

@Composable
fun HistogramView(modifier: Modifier = Modifier) {
    val settings = AppSettings.getInstance()
    // Entering the view asks the plugin for its loudness history.
    LaunchedEffect(Unit) { startHistogramJob() }
    // Stored values are indices into the enum entries; an index out of range falls back to the
    // defaults shown here.
    val primaryZone = PseudoMode.entries.getOrElse(settings.histoEbuHistoMode) { PseudoMode.PSEUDO_SLOW }
    val secondaryZone = PseudoMode.entries.getOrElse(settings.histoAtscHistoMode) { PseudoMode.PSEUDO_SLOW }
    val primaryMode = StreamMode.entries.getOrElse(settings.histoEbuMode) { StreamMode.FILL }
    val secondaryMode = StreamMode.entries.getOrElse(settings.histoAtscMode) { StreamMode.LINE }
    val overlayMode = StreamMode.entries.getOrElse(settings.histoMomMode) { StreamMode.OFF }
    // The client's target index counts the presets, then the custom target when one is set.
    val presets = LoudnessPresets.getPresets()
    val custom = LoudnessTarget(settings.userTargetLUFS, settings.userTargetLabel)
    // The custom entry is appended only when its level is nonzero, which matches the slot that
    // saveCustomTarget selects.
    val options = if (custom.lufs != 0.0) presets + custom.copy(label = custom.label.ifEmpty { "Custom" }) else presets
    // An out-of-range target index falls back to the sixth preset, so the preset list needs at
    // least six entries.
    val target = options.getOrElse(MeterUdpClient.getTargetIndex()) { presets[5] }
    val zone = MeterUdpClient.histoZoneValue
    val halfSpan = settings.histoHalfSpan
    val window = settings.histoWindowSec
    // A window of 0 (Auto) shows the whole history; a set window ends at the newest second.
    val end = if (window > 0) max(SoundMeter.viewEnd, window) else SoundMeter.viewEnd
    val start = if (window > 0) end - window else SoundMeter.viewStart
    val samples = SoundMeter.computeSamples(primaryZone, secondaryZone, SoundMeter.offsets, start)
    // UI-only state that survives recomposition. The dialog fields start at -24.0 and an empty
    // label, and reach the settings only through saveCustomTarget.
    val menuExpanded = remember { mutableStateOf(false) }
    val dialogVisible = remember { mutableStateOf(false) }
    val customValue = remember { mutableDoubleStateOf(-24.0) }
    val customLabel = remember { mutableStateOf("") }
    Column(modifier.padding(8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(Modifier.applyBarPadding().padding(6.dp), verticalAlignment = Alignment.CenterVertically) {
            // Each stream control gets two callbacks: one advances the stored zone and one
            // advances the stored mode for that stream.
            streamControl("EBU", Color(0xFF59A6FF), primaryZone, primaryMode,
                { cyclePrimaryZone(settings, primaryZone) }, { cyclePrimaryMode(settings, primaryMode) })
            barDivider()
            streamControl("ATSC", Color(0xFF44FF99), secondaryZone, secondaryMode,
                { cycleSecondaryZone(settings, secondaryZone) }, { cycleSecondaryMode(settings, secondaryMode) })
            barDivider()
            TextButton({ toggleOverlay(settings, overlayMode != StreamMode.OFF) }) { Text("MOM ${overlayMode.label}") }
            Box {
                TextButton({ expandMenu(menuExpanded) }) { Text(target.label) }
                DropdownMenu(menuExpanded.value, { collapseMenu(menuExpanded) }) {
                    // The menu receives the full option list, the custom entry, the current
                    // target, and setters for menu visibility, the dialog fields and dialog
                    // visibility.
                    LoudnessTargetMenuItems(options, custom, target, { menuExpanded.value = it },
                        { updateCustomTarget(customValue, it) }, { updateCustomLabel(customLabel, it) }, { dialogVisible.value = it })
                }
            }
            // Shows the current display scale, for example "±2 LU"; tapping it asks the client for
            // the next one.
            TextButton({ cycleDisplayScale(zone) }) { Text("±$zone LU") }
            TextButton({ toggleCheckmarks(settings, settings.showHistoCheckmarks) }) {
                Text(if (settings.showHistoCheckmarks) "\u2713 on" else "\u2713 off")
            }
            barDivider()
            TextButton({ toggleWindow(settings, window) }) { Text(formatWindowLabel(window)) }
            // The slider shows at least 60 s and is disabled in Auto, where window is 0.
            Slider(LoudnessPresets.levelToNormalized(max(window, 60.0)).toFloat(), { applyWindowSlider(settings, it.toDouble()) },
                Modifier.width(120.dp), enabled = window > 0)
            IconButton({ MeterUdpClient.getInstance().requestHistoryBurst() }) { HistogramRefreshButton() }
            // Clears both the remote history, through the request, and the local session.
            IconButton({ clearControllerHistory(); resetSession() }) { HistogramClearButton() }
            TextButton({ resetSettings(settings) }) { Text("Defaults") }
        }
        Row(Modifier.weight(1f)) {
            // Positional: the canvas passes these on as the chart's marker step, major step, level range and time range.
            HistogramCanvas(samples, SoundMeter, target, zone, halfSpan, target.lufs - halfSpan, target.lufs + halfSpan,
                start, end, primaryMode, secondaryMode, overlayMode, Modifier.weight(1f).fillMaxHeight())
            // A halfSpan of 10 gives position 5/19. applyBarCountSlider maps that back to 5 +
            // round(5.0) = 10, so the value round-trips.
            VerticalSlider((halfSpan - 5) / 19.0, { applyBarCountSlider(settings, it) }, Modifier.padding(start = 8.dp).fillMaxHeight())
        }
    }
    // The dialog is composed after the Column, not inside it. Clear is offered only when a custom
    // target is set.
    if (dialogVisible.value) {
        CustomTargetDialog(customValue.doubleValue, customLabel.value, { updateCustomTarget(customValue, it) },
            { updateCustomLabel(customLabel, it) }, custom.lufs != 0.0, { clearCustomTarget(settings, dialogVisible) },
            { dismissCustomTargetDialog(dialogVisible) }, { saveCustomTarget(settings, customValue, customLabel, dialogVisible) })
    }
}

// The mapper classes (LufsToYMapper*, TimeToXMapper*, TOfMapper*) call the chart helpers in these forms.
internal fun lufsToY(rect: Rect, minLufs: Double, maxLufs: Double, lufs: Double) = yForLevel(rect, maxLufs, minLufs, lufs)

/**
 * Converts a min/max pair to start and span; 100 to 580 gives a span of 480.
 */
internal fun timeToX(rect: Rect, minTime: Double, maxTime: Double, time: Double) = xForTime(rect, minTime, maxTime - minTime, time)

internal fun tOf(stream: LoudnessPoint, sample: RenderedSample) = pickTime(stream, sample)

// The histogram settings the callbacks above set, saved as the preferences are.
private fun AppSettings.setBarCount(count: Int) { histoHalfSpan = count; saveSettings() }
private fun AppSettings.setWindowSeconds(seconds: Double) { histoWindowSec = seconds; saveSettings() }
private fun AppSettings.setShowCheckmarks(enabled: Boolean) { showHistoCheckmarks = enabled; saveSettings() }
private fun AppSettings.setPrimaryZone(key: Int) { histoEbuHistoMode = key; saveSettings() }
private fun AppSettings.setSecondaryZone(key: Int) { histoAtscHistoMode = key; saveSettings() }
private fun AppSettings.setPrimaryMode(key: Int) { histoEbuMode = key; saveSettings() }
private fun AppSettings.setSecondaryMode(key: Int) { histoAtscMode = key; saveSettings() }
private fun AppSettings.setOverlayMode(key: Int) { histoMomMode = key; saveSettings() }
/**
 * A stored 0.0 means there is no custom target.
 */
private fun AppSettings.setCustomTarget(lufs: Double) { userTargetLUFS = lufs; saveSettings() }
private fun AppSettings.setCustomTargetName(name: String) { userTargetLabel = name; saveSettings() }

/**
 * Sets every histogram field and saves once. The custom target and its name are kept, and the
 * window returns to 480 s rather than Auto.
 */
private fun AppSettings.resetDefaults() {
    histoEbuMode = 2; histoAtscMode = 1; histoMomMode = 0; histoHalfSpan = 10; showHistoCheckmarks = true
    histoEbuHistoMode = 2; histoAtscHistoMode = 2; histoWindowSec = 480.0
    saveSettings()
}
