package com.bravirix.meter

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Composable body for one meter bar, run as the content lambda of a box whose constraints size the
 * meter. Inputs are captured at construction, and the draw block below is rebuilt only when one of
 * them changes.
 */
internal class MeterBarMiniContent(
    private val mini: Boolean,
    private val settings: AppSettings,
    private val meter: ChannelInfo,
    private val colors: HistogramCache,
    private val top: Double,
    private val bottom: Double,
    private val label: String,
    segmentCount: Int,
    lineWidth: Float,
) {
    // Fixed segment count and line width; the matching constructor arguments are not used.
    private val segmentCount: Int = 25
    private val lineWidth: Float = 3.0f

    @Composable
    operator fun invoke(boxWithConstraints: BoxWithConstraintsScope) {
        // Mini meters use a fixed 21 dp height. Otherwise the height is a negative share of
        // the box's maximum height: 0.39 in compact mode and 0.373 otherwise, scaled by the
        // consumed local.
        val meterHeight: Dp = if (mini) {
            21.0f.dp
        } else {
            val density = LocalDensity.current
            with(density) { (-(if (AppSettings.isCompactMode()) 0.39f else 0.373f) * boxWithConstraints.constraints.maxHeight).toDp() }
        }

        // Outer box holding the label
        val outerModifier = Modifier.fillMaxSize()
        val alignment = if (mini) Alignment.TopStart else Alignment.Center
        Box(outerModifier, contentAlignment = alignment) {
            // Label box, padded by the meter height
            val labelPadding = Modifier.offset(if (mini) 21.0f.dp else 0.0f.dp, meterHeight)
            Box(labelPadding) {
                MeterLabel(label)
            }
        }

        val canvasModifier = Modifier.fillMaxSize().clip(RoundedCornerShape(4.0f.dp))
        // Each input that affects drawing takes part in the check. Leaving one out would let a
        // stale draw block keep drawing old levels.
        // Draw block is remembered while its inputs stay the same
        val onDraw: (DrawScope) -> Unit = remember(mini, settings, meter, colors, top, bottom) {
            { drawScope ->
                layoutMeter(mini, segmentCount, lineWidth, settings, meter, colors, top, bottom, drawScope)
            }
        }
        Canvas(canvasModifier, onDraw)
    }

    /**
     * Draws the segmented bar inside the draw scope. The mini layout uses smaller insets, 18 dp at
     * the start and 40 dp at the end, instead of 32 dp and 64 dp.
     */
    private fun layoutMeter(
        mini: Boolean,
        segmentCount: Int,
        lineWidth: Float,
        settings: AppSettings,
        meter: ChannelInfo,
        colors: HistogramCache,
        top: Double,
        bottom: Double,
        drawScope: DrawScope,
    ) {
        val startInset = if (mini) with(drawScope) { 18.0f.dp.toPx() } else with(drawScope) { 32.0f.dp.toPx() }
        val endInset = if (mini) with(drawScope) { 40.0f.dp.toPx() } else with(drawScope) { 64.0f.dp.toPx() }
        val spec = MeterGeometry(drawScope.size.height, segmentCount, lineWidth)
        val rects = buildSegments(drawScope.size, startInset, endInset, spec, segmentCount)
        val inputLevel = AppSettings.levelScale().position(meter.inputLevelValue)
        val displayLevel = AppSettings.levelScale().position(meter.displayLevelValue)
        val mixLevel = AppSettings.levelScale().position(meter.mixLevelValue)
        // The histogram cache is updated before colours are chosen, so drawSegments reads this
        // frame's top and bottom.
        colors.update(segmentCount, top, bottom, settings)
        drawSegments(
            drawScope, rects,
            segmentColors(
                inputLevel, displayLevel, mixLevel, top,
                bottom, segmentCount, settings, VuSegmentsMiniRef
            ),
            colors, settings, inputLevel, displayLevel, top, bottom, segmentCount
        )
    }
}

/**
 * One mini segmented bar meter of [channel] with its [label], scaled from 0 dBFS down to -60 dBFS in
 * the current meter scale.
 */
@Composable
fun drawMeterBarMini(channel: ChannelInfo, label: String, modifier: Modifier = Modifier) {
    val settings = AppSettings.getInstance()
    val colors = remember { HistogramCache() }
    BoxWithConstraints(modifier) {
        MeterBarMiniContent(true, settings, channel, colors, settings.meterScale.toScale(0.0), settings.meterScale.toScale(-60.0), label, 25, 3f)(this)
    }
}

// Segment levels of the full-size (40 segments) and the mini (25 segments) bars in the current scale
internal fun vuSegments(): List<Double> =
    segmentLevels(AppSettings.meterScale.toScale(0.0), AppSettings.meterScale.toScale(-60.0), 40)

internal fun vuSegmentsMini(): List<Double> =
    segmentLevels(AppSettings.meterScale.toScale(0.0), AppSettings.meterScale.toScale(-60.0), 25)

// The scale the bars are drawn in, and a dBFS level's place on it
private fun AppSettings.levelScale(): MeterScale = meterSlabels

private fun MeterScale.position(dbfs: Double): Double = toScale(dbfs)
