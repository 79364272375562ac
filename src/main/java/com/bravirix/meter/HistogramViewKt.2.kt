package com.bravirix.meter

import kotlin.jvm.internal.Ref
import kotlin.math.roundToInt
import kotlin.ranges.coerceIn

private fun rotateForAxis(layer: b.c.f.g.E) {
    layer.l(-90.0F)
    layer.g(-layer.c(b.c.f.s.e.c(79.0F)))
}

fun yForLevel(
    rect: b.c.f.f.e,
    maxLufs: Double,
    minLufs: Double,
    level: Double,
) = rect.b() + ((maxLufs - level.coerceIn(minLufs, maxLufs)) / (maxLufs - minLufs)).toFloat() * rect.f()

private fun xForTime(
    rect: b.c.f.f.e,
    start: Double,
    span: Double,
    time: Double,
) = rect.a() + ((time - start) / span).toFloat() * rect.e()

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
    textPrototype: b.c.f.r.bj,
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
    drawScope: b.c.f.g.b.i,
) {
    val bounds = b.c.a.e.a(b.c.f.f.c.b(), drawScope.g())
    b.c.f.g.b.i.a(
        drawScope, b.c.f.g.r.a(0xFF1A2129), 0L, bounds.g(), b.c.a.e.b(8.0f, 8.0f),
        null, 0.0f, null, 0, 242, null,
    )
    b.c.f.g.b.i.a(
        drawScope, b.c.f.g.r.a(0xFF334555), 0L, bounds.g(), b.c.a.e.b(8.0f, 8.0f),
        b.c.f.g.b.n(1.0f, 0.0f, 0, 0, null, 30), 0.0f, null, 0, 226, null,
    )
    val plot =
        b.c.f.f.e(
            bounds.a() + 50.0f,
            bounds.b() + 8.0f,
            bounds.c() - 8.0f,
            bounds.d() - 22.0f,
        )
    // Plots narrower or shorter than 10 px draw nothing beyond the frame, which avoids dividing by
    // a near-zero extent.
    if (plot.e() <= 10.0f ||
        plot.f() <= 10.0f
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
                b.c.f.g.b.i.a(
                    drawScope,
                    b.c.f.g.n.a(b.c.f.g.n.e(), 0.18f, 0.0f, 0.0f, 0.0f, 14),
                    b.c.a.e.c(plot.a(), y), b.c.a.e.c(plot.c(), y), 1.0f, 0, null, 0.0f, null, 0,
                    496, null,
                )
                val label = level.roundToInt().toString()
                val fontSize = b.c.a.e.n(11)
                val textColor = b.c.f.g.n.a(b.c.f.g.n.e(), 0.65f, 0.0f, 0.0f, 0.0f, 14)
                b.c.f.r.bo.a(
                    drawScope,
                    b.c.f.r.bj.a(
                        textPrototype, label,
                        b.c.f.r.br(
                            textColor, fontSize, null, null, null, null, null, 0L, null, null, null, 0L, null, null,
                            null, 0, 0, 0L, null, null, null, 0, 0, null, 16777212,
                        ),
                        0, false, 0, 0L, null, null, null, false, 1020,
                    ),
                    0L, b.c.a.e.c(bounds.a() + 10.0f, y - 6.0f), 0.0f, null, null, null, 0, 250,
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
                    b.c.f.g.b.i.a(
                        drawScope,
                        b.c.f.g.n.a(b.c.f.g.n.e(), 0.07f, 0.0f, 0.0f, 0.0f, 14),
                        b.c.a.e.c(plot.a(), y), b.c.a.e.c(plot.c(), y), 1.0f, 0, null, 0.0f, null,
                        0, 496, null,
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
            b.c.f.g.b.i.a(
                drawScope,
                b.c.f.g.n.a(b.c.f.g.n.e(), 0.04f, 0.0f, 0.0f, 0.0f, 14),
                b.c.a.e.c(plot.a(), bandTop), b.c.f.f.l.a(plot.e(), bandBottom - bandTop), 0.0f, null, null,
                0, 120, null,
            )
            // Dashes are 6 px on and 4 px off.
            val pathEffects = b.c.f.g.ac.a
            val intervals = floatArrayOf(6f, 4f)
            val dashEffect =
                b.c.f.g.ad.a(
                    pathEffects,
                    intervals,
                    0.0f,
                    2,
                )
            for (lineY in listOf(bandTop, bandBottom)) {
                b.c.f.g.b.i.a(
                    drawScope,
                    b.c.f.g.n.a(b.c.f.g.n.e(), 0.22f, 0.0f, 0.0f, 0.0f, 14),
                    b.c.a.e.c(plot.a(), lineY), b.c.a.e.c(plot.c(), lineY), 1.0f, 0, dashEffect, 0.0f, null, 0,
                    464, null,
                )
            }
        }
        val levels3 = { level: Double -> yForLevel(plot, maxLufs, minLufs, level) }
        val markerY = levels3.invoke(marker.lufs)
        b.c.f.g.b.i.a(
            drawScope,
            b.c.f.g.n.a(b.c.f.g.n.e(), 0.35f, 0.0f, 0.0f, 0.0f, 14), b.c.a.e.c(plot.a(), markerY),
            b.c.a.e.c(plot.c(), markerY), 1.0f, 0, null, 0.0f, null, 0, 496, null,
        )
        // toInt truncates toward zero, so -23.7 shows as -23, unlike the guide labels which round.
        val markerLabel = marker.lufs.toInt().toString()
        val markerFontSize = b.c.a.e.n(14)
        val bold = b.c.f.r.b.y.d()
        val markerColor = b.c.f.g.n.a(b.c.f.g.n.e(), 0.75f, 0.0f, 0.0f, 0.0f, 14)
        b.c.f.r.bo.a(
            drawScope,
            b.c.f.r.bj.a(
                textPrototype, markerLabel,
                b.c.f.r.br(
                    markerColor, markerFontSize, bold, null, null, null, null, 0L, null, null, null, 0L, null, null,
                    null, 0, 0, 0L, null, null, null, 0, 0, null, 16777208,
                ),
                0, false, 0, 0L, null, null, null, false, 1020,
            ),
            0L, b.c.a.e.c(bounds.a() + 12.0f, markerY - 6.0f), 0.0f, null, null, null, 0, 250,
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
        val timeFontSize = b.c.a.e.n(10)
        val timeColor = b.c.f.g.n.a(b.c.f.g.n.e(), 0.55f, 0.0f, 0.0f, 0.0f, 14)
        val timeStyle =
            b.c.f.r.br(
                timeColor, timeFontSize, null, null, null, null, null, 0L, null, null, null, 0L, null, null,
                null, 0, 0, 0L, null, null, null, 0, 0, null, 16777212,
            )
        var tick = firstTick
        // The 0.001 tolerance keeps a tick that lands exactly on the current time despite floating
        // error.
        while (tick <= currentTime + 0.001) {
            val x = levels5.invoke(tick)
            // One pixel of slack on each side keeps edge ticks that round just outside the plot.
            if (x >= plot.a() - 1.0f &&
                x <= plot.c() + 1.0f
            ) {
                b.c.f.g.b.i.a(
                    drawScope,
                    b.c.f.g.n.a(b.c.f.g.n.e(), 0.1f, 0.0f, 0.0f, 0.0f, 14),
                    b.c.a.e.c(x, plot.b()), b.c.a.e.c(x, plot.d()), 1.0f, 0, null, 0.0f, null,
                    0, 496, null,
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
                b.c.f.r.bo.a(
                    drawScope,
                    b.c.f.r.bj.a(textPrototype, timeLabel, timeStyle, 0, false, 0, 0L, null, null, null, false, 1020),
                    0L,
                    b.c.a.e.c(
                        x - 22.0f,
                        plot.d() + 2.0f,
                    ),
                    0.0f, null, null, null, 0, 250,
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
            strokeA = b.c.f.g.n.a(b.c.f.g.r.a(0xFFFFA500), 0.75f, 0.0f, 0.0f, 0.0f, 14),
            strokeB = b.c.f.g.n.a(b.c.f.g.r.a(0xFFFFA500), 0.18f, 0.0f, 0.0f, 0.0f, 14),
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
            strokeA = b.c.f.g.r.a(0xFF59A6FF),
            strokeB = b.c.f.g.n.a(b.c.f.g.r.a(0xFF59A6FF), 0.3f, 0.0f, 0.0f, 0.0f, 14),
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
            strokeA = b.c.f.g.r.a(0xFF44FF99),
            strokeB = b.c.f.g.n.a(b.c.f.g.r.a(0xFF44FF99), 0.22f, 0.0f, 0.0f, 0.0f, 14),
            width = 2.0f,
            minTime = windowStart,
            maxTime = currentTime,
            mapperA = { time: Double -> xForTime(plot, windowStart, span, time) },
            mapperB = { level: Double -> yForLevel(plot, maxLufs, minLufs, level) },
        )
        // The hint is centred roughly by fixed offsets, not by measured text width.
        if (!scale.isEnabled) {
            val hintFontSize = b.c.a.e.n(13)
            val hintColor = b.c.f.g.n.a(b.c.f.g.n.e(), 0.3f, 0.0f, 0.0f, 0.0f, 14)
            b.c.f.r.bo.a(
                drawScope,
                b.c.f.r.bj.a(
                    textPrototype, "Play audio to build the loudness timeline",
                    b.c.f.r.br(
                        hintColor, hintFontSize, null, null, null, null, null, 0L, null, null, null, 0L, null, null,
                        null, 0, 0, 0L, null, null, null, 0, 0, null, 16777212,
                    ),
                    0, false, 0, 0L, null, null, null, false, 1020,
                ),
                0L,
                b.c.a.e.c(
                    bounds.e() / 2.0f - 90.0f,
                    bounds.f() / 2.0f - 30.0f,
                ),
                0.0f, null, null, null, 0, 250,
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
            b.c.f.g.b.i.a(
                drawScope,
                b.c.f.g.n.a(b.c.f.g.n.e(), 0.8f, 0.0f, 0.0f, 0.0f, 14),
                b.c.a.e.c(playheadX, plot.b()), b.c.a.e.c(playheadX, plot.d()), 1.0f, 0, null, 0.0f, null,
                0, 496, null,
            )
            // Small downward triangle on the top edge of the plot.
            val arrow = b.c.f.g.aC.a()
            // Path runs from left top, to right top, to the tip 6 px below, then closes.
            arrow.a(playheadX - 4.0f, plot.b())
            arrow.c(playheadX + 4.0f, plot.b())
            arrow.c(playheadX, plot.b() + 6.0f)
            arrow.c()
            b.c.f.g.b.i.a(
                drawScope,
                arrow,
                b.c.f.g.n.a(b.c.f.g.n.e(), 0.9f, 0.0f, 0.0f, 0.0f, 14),
                0.0f, null, null, 0, 60, null,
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
    path: b.c.f.g.Z,
    bottom: Float,
    x: Float,
    y: Float,
) {
    if (!ref.element) return
    path.c(x, y)
    path.c(x, bottom)
    path.c()
    ref.element = false
}
