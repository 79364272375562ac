package com.bravirix.meter

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.jvm.internal.Ref
import kotlin.math.roundToInt
import kotlin.ranges.coerceIn

private fun rotateForAxis(layer: GraphicsLayerScope) {
    layer.rotationZ = -90.0F
    layer.translationX = -with(layer) { 79.0F.dp.toPx() }
}

fun yForLevel(
    rect: Rect,
    maxLufs: Double,
    minLufs: Double,
    level: Double,
) = rect.top + ((maxLufs - level.coerceIn(minLufs, maxLufs)) / (maxLufs - minLufs)).toFloat() * rect.height

private fun xForTime(
    rect: Rect,
    start: Double,
    span: Double,
    time: Double,
) = rect.left + ((time - start) / span).toFloat() * rect.width

/**
 * Exponential smoothing; alpha 0.15 moves 15% of the way to each new level. Example: value -20,
 * level -10 gives -18.5.
 */
class SmoothFilter(val alpha: Double = 0.15) {
    private var value = Double.NEGATIVE_INFINITY
    private var hasValue = false

    fun smooth(level: Double): Double {
        // Infinite or NaN input leaves state untouched and returns the last value, which stays
        // negative infinity until a finite level arrives.
        if (level.isInfinite() || level.isNaN()) return value
        // The first finite level is taken as is, so the filter does not ramp up from negative
        // infinity.
        if (!hasValue) {
            value = level
            hasValue = true
            return value
        }
        value += alpha * (level - value)
        return value
    }

    // Restores the initial state, so the next finite level seeds the filter again.
    fun reset() {
        value = Double.NEGATIVE_INFINITY
        hasValue = false
    }
}

private fun drawLoudnessChart(
    currentTime: Double,
    windowStart: Double,
    textPrototype: TextMeasurer,
    marker: LoudnessMarker,
    majorStep: Int,
    minLufs: Double,
    maxLufs: Double,
    markerStep: Int,
    samples: List<LoudnessSample>,
    mode1: MeterMode,
    mode2: MeterMode,
    mode3: MeterMode,
    scale: HistogramScale,
    drawScope: DrawScope,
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
    // Plots narrower or shorter than 10 px draw nothing beyond the frame, which avoids dividing by
    // a near-zero extent.
    if (plot.width <= 10.0f ||
        plot.height <= 10.0f
    ) {} else {
        val span = currentTime - windowStart
        // A zero or negative span would make xForTime divide by zero or flip the time axis, so the
        // chart stops after the frame is drawn.
        if (span <= 0.0) return
        val levels1 = { level: Double -> yForLevel(plot, maxLufs, minLufs, level) }
        // Major guide lines sit one step above and below the marker; the 0.01 tolerance keeps
        // lines lying exactly on the range ends.
        for (offset in listOf(-majorStep.toDouble(), majorStep.toDouble())) {
            val level = marker.lufs + offset
            if (!(level < minLufs - 0.01) && !(level > maxLufs + 0.01)) {
                val y = levels1.invoke(level)
                drawScope.drawLine(
                    Color.White.copy(alpha = 0.18f),
                    Offset(plot.left, y), Offset(plot.right, y), 1.0f,
                )
                val label = level.roundToInt().toString()
                val fontSize = 11.sp
                val textColor = Color.White.copy(alpha = 0.65f)
                drawScope.drawText(
                    textPrototype.measure(
                        label,
                        TextStyle(
                            color = textColor, fontSize = fontSize,
                        ),
                    ),
                    topLeft = Offset(bounds.left + 10.0f, y - 6.0f),
                )
            }
        }
        // Half-step lines are added only when the major step is at least 10, so small steps do not
        // crowd the grid.
        if (majorStep >= 10) {
            for (offset in listOf(-majorStep * 0.5, majorStep * 0.5)) {
                val level = marker.lufs + offset
                if (!(level < minLufs - 0.01) && !(level > maxLufs + 0.01)) {
                    val y = levels1.invoke(level)
                    drawScope.drawLine(
                        Color.White.copy(alpha = 0.07f),
                        Offset(plot.left, y), Offset(plot.right, y), 1.0f,
                    )
                }
            }
        }
        val levels2 = { level: Double -> yForLevel(plot, maxLufs, minLufs, level) }
        val band = markerStep.toDouble()
        // The shaded band is drawn only when both edges fit within the range, with 0.1 of slack.
        if (!(marker.lufs + band > maxLufs + 0.1) && !(marker.lufs - band < minLufs - 0.1)) {
            val bandTop = levels2.invoke(marker.lufs + band)
            val bandBottom = levels2.invoke(marker.lufs - band)
            drawScope.drawRect(
                Color.White.copy(alpha = 0.04f),
                Offset(plot.left, bandTop), Size(plot.width, bandBottom - bandTop),
            )
            // Dashes are 6 px on and 4 px off.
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
        val levels3 = { level: Double -> yForLevel(plot, maxLufs, minLufs, level) }
        val markerY = levels3.invoke(marker.lufs)
        drawScope.drawLine(
            Color.White.copy(alpha = 0.35f), Offset(plot.left, markerY),
            Offset(plot.right, markerY), 1.0f,
        )
        // toInt truncates toward zero, so -23.7 shows as -23, unlike the guide labels which round.
        val markerLabel = marker.lufs.toInt().toString()
        val markerFontSize = 14.sp
        val bold = FontWeight.Normal
        val markerColor = Color.White.copy(alpha = 0.75f)
        drawScope.drawText(
            textPrototype.measure(
                markerLabel,
                TextStyle(
                    color = markerColor, fontSize = markerFontSize, fontWeight = bold,
                ),
            ),
            topLeft = Offset(bounds.left + 12.0f, markerY - 6.0f),
        )
        val levels5 = { time: Double -> xForTime(plot, windowStart, span, time) }
        // If the span is over 6 hours no candidate qualifies and step stays at the first entry, 1
        // second.
        val ds = listOf(1.0, 2.0, 5.0, 10.0, 30.0, 60.0, 120.0, 300.0, 600.0, 1800.0, 3600.0)
        // Smallest step giving at most about six labels across the window.
        var step = ds.get(0)
        for (candidate in ds) {
            if (candidate >= span / 6.0) {
                step = candidate
                break
            }
        }
        // The first tick is the first multiple of the step at or after the window start. Example:
        // start 95, step 30 gives 120.
        val firstTick = Math.ceil(windowStart / step) * step
        val timeFontSize = 10.sp
        val timeColor = Color.White.copy(alpha = 0.55f)
        val timeStyle =
            TextStyle(
                color = timeColor, fontSize = timeFontSize,
            )
        var tick = firstTick
        // The 0.001 tolerance keeps a tick that lands exactly on the current time despite floating
        // error.
        while (tick <= currentTime + 0.001) {
            val x = levels5.invoke(tick)
            // One pixel of slack on each side keeps edge ticks that round just outside the plot.
            if (x >= plot.left - 1.0f &&
                x <= plot.right + 1.0f
            ) {
                drawScope.drawLine(
                    Color.White.copy(alpha = 0.1f),
                    Offset(x, plot.top), Offset(x, plot.bottom), 1.0f,
                )
                // Example: 3725 s gives 1:02:05; 125 s gives 2:05.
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
                drawScope.drawText(
                    textPrototype.measure(timeLabel, timeStyle),
                    topLeft = Offset(
                        x - 22.0f,
                        plot.bottom + 2.0f,
                    ),
                )
            }
            tick += step
        }
        // The three series are drawn in this order, so the later, wider lines sit on top.
        drawHistogramBars(
            receiver = drawScope,
            rect = plot,
            mode = LoudnessPoint.MOMENTARY,
            samples = samples,
            meterMode = mode1,
            strokeA = Color(0xFFFFA500).copy(alpha = 0.75f),
            strokeB = Color(0xFFFFA500).copy(alpha = 0.18f),
            width = 1.0f,
            minTime = windowStart,
            maxTime = currentTime,
            mapperA = { time: Double -> xForTime(plot, windowStart, span, time) },
            mapperB = { level: Double -> yForLevel(plot, maxLufs, minLufs, level) },
        )
        drawHistogramBars(
            receiver = drawScope,
            rect = plot,
            mode = LoudnessPoint.EBU,
            samples = samples,
            meterMode = mode2,
            strokeA = Color(0xFF59A6FF),
            strokeB = Color(0xFF59A6FF).copy(alpha = 0.3f),
            width = 1.5f,
            minTime = windowStart,
            maxTime = currentTime,
            mapperA = { time: Double -> xForTime(plot, windowStart, span, time) },
            mapperB = { level: Double -> yForLevel(plot, maxLufs, minLufs, level) },
        )
        drawHistogramBars(
            receiver = drawScope,
            rect = plot,
            mode = LoudnessPoint.ATSC,
            samples = samples,
            meterMode = mode3,
            strokeA = Color(0xFF44FF99),
            strokeB = Color(0xFF44FF99).copy(alpha = 0.22f),
            width = 2.0f,
            minTime = windowStart,
            maxTime = currentTime,
            mapperA = { time: Double -> xForTime(plot, windowStart, span, time) },
            mapperB = { level: Double -> yForLevel(plot, maxLufs, minLufs, level) },
        )
        // The hint is centred roughly by fixed offsets, not by measured text width.
        if (!scale.isEnabled) {
            val hintFontSize = 13.sp
            val hintColor = Color.White.copy(alpha = 0.3f)
            drawScope.drawText(
                textPrototype.measure(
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
        val playhead = scale.currentTime
        // A negative playhead is hidden; otherwise half a second of slack either side of the
        // window still shows it.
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
            // Path runs from left top, to right top, to the tip 6 px below, then closes.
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

private fun pickLevel(
    point: LoudnessPoint,
    bounds: LoudnessBounds,
) = when (point) {
    LoudnessPoint.ATSC -> bounds.atscTimeSec
    LoudnessPoint.MOMENTARY -> bounds.momTimeSec
    LoudnessPoint.EBU -> bounds.timeSec
}

private fun pickPeak(
    point: LoudnessPoint,
    bounds: LoudnessBounds,
) = when (point) {
    LoudnessPoint.ATSC -> bounds.atscLufs
    LoudnessPoint.MOMENTARY -> bounds.momLufs
    LoudnessPoint.EBU -> bounds.ebuLufs
}

/**
 * Appends the drop to the bottom and closes the path only while the flag is set, then clears it,
 * so repeat calls do nothing.
 */
private fun closePathOnce(
    ref: Ref.BooleanRef,
    path: Path,
    bottom: Float,
    x: Float,
    y: Float,
) {
    if (!ref.element) return
    path.lineTo(x, y)
    path.lineTo(x, bottom)
    path.close()
    ref.element = false
}
