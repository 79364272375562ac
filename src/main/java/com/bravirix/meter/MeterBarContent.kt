package com.bravirix.meter

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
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
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.unit.dp

internal class MeterBarContent(
  private val stereo: Boolean,
  private val settings: AppSettings,
  private val meter: ChannelInfo,
  private val channel: ColorThreshold,
  private val levelDb: Double,
  private val threshold: Double,
  private val barShape: TextMeasurer,
  private val label: String,
  barCount: Int,
  barStroke: Float
) {

  private val visibleBars = 40
  private val strokeWidth = 3.0f

  @Composable
  operator fun invoke(scope: BoxWithConstraintsScope) {
    val density = LocalDensity.current
    // Moves the label up by about 38% of the incoming height, or 39.4% when dial loudness is
    // shown.
    val verticalPadding = with(density) { (-(if (AppSettings.isShowDialLoudness) 0.394f else 0.38f) * scope.constraints.maxHeight).toDp() }

    // Outer box filling the available space
    val outerModifier = Modifier.fillMaxSize()
    Box(outerModifier, contentAlignment = Alignment.Center) {
      // Inner box shifted vertically, holding the label
      val innerModifier = Modifier.offset(y = verticalPadding)
      Box(innerModifier) {
        MeterLabel(label)
        // Closes the inner box and then the outer box, in reverse order of opening.
      }
    }

    // Canvas with rounded corners drawing the bar
    val canvasModifier = Modifier.fillMaxSize().clip(RoundedCornerShape(4.0f.dp))
    // Every captured value is compared so the cached draw lambda is rebuilt whenever any draw
    // input changes.
    val onDraw: (DrawScope) -> Unit = remember(stereo, settings, meter, channel, levelDb, threshold, barShape, label) {
      { drawScope ->
        drawMeter(stereo, visibleBars, strokeWidth, settings, meter, channel, levelDb, threshold, barShape, label, drawScope)
      }
    }
    Canvas(canvasModifier, onDraw)
  }
}

private fun drawMeter(
  stereo: Boolean,
  visibleBars: Int,
  strokeWidth: Float,
  settings: AppSettings,
  meter: ChannelInfo,
  channel: ColorThreshold,
  levelDb: Double,
  threshold: Double,
  barShape: TextMeasurer,
  label: String,
  drawScope: DrawScope
) {
  // Stereo uses shorter segment extents (25/50 versus 30/60) so two bars fit the space.
  val smallExtent = with(drawScope) { (if (stereo) 25 else 30).dp.toPx() }
  val largeExtent = with(drawScope) { (if (stereo) 50 else 60).dp.toPx() }
  val layout = BarLayout(drawScope.size.height, visibleBars, strokeWidth)
  val segments = buildSegments(drawScope.size, smallExtent, largeExtent, layout, visibleBars)
  val inputLevel = AppSettings.meterScale.toScale(meter.inputLevelValue)
  val displayLevel = AppSettings.meterScale.toScale(meter.displayLevelValue)
  val mixLevel = AppSettings.meterScale.toScale(meter.mixLevelValue)
  // The channel's thresholds are refreshed before segment states and colours are computed from
  // them.
  channel.update(visibleBars, levelDb, threshold, settings)
  drawSegments(
    drawScope,
    segments,
    segmentStates(inputLevel, displayLevel, mixLevel, levelDb, threshold, visibleBars, settings),
    channel,
    settings,
    inputLevel,
    displayLevel,
    levelDb,
    threshold,
    visibleBars
  )
  if (AppSettings.isShowScale) {
    drawScaleLabels(drawScope, barShape, layout, levelDb, threshold, label, settings)
  }
}
