package com.bravirix.meter

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class MeterBarContent(
  private val stereo: Boolean,
  private val settings: AppSettings,
  private val meter: ChannelInfo,
  private val colors: HistogramCache,
  private val top: Double,
  private val bottom: Double,
  private val textMeasurer: TextMeasurer,
  private val label: String,
  barCount: Int,
  barStroke: Float
) {

  private val visibleBars = barCount
  private val strokeWidth = barStroke

  @Composable
  operator fun invoke(scope: BoxWithConstraintsScope) {
    val density = LocalDensity.current
    // Moves the label up by about 38% of the incoming height, or 39.4% when dial loudness is
    // shown.
    val verticalPadding = with(density) { (-(if (AppSettings.showDialLoudness) 0.394f else 0.38f) * scope.constraints.maxHeight).toDp() }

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
    val onDraw: (DrawScope) -> Unit = remember(stereo, settings, meter, colors, top, bottom, textMeasurer, label) {
      { drawScope ->
        drawMeter(stereo, visibleBars, strokeWidth, settings, meter, colors, top, bottom, textMeasurer, label, drawScope)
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
  colors: HistogramCache,
  top: Double,
  bottom: Double,
  textMeasurer: TextMeasurer,
  label: String,
  drawScope: DrawScope
) {
  // Stereo uses shorter segment extents (25/50 versus 30/60) so two bars fit the space.
  val smallExtent = with(drawScope) { (if (stereo) 25 else 30).dp.toPx() }
  val largeExtent = with(drawScope) { (if (stereo) 50 else 60).dp.toPx() }
  val layout = MeterGeometry(drawScope.size.height, visibleBars, strokeWidth)
  val segments = buildSegments(drawScope.size, smallExtent, largeExtent, layout, visibleBars)
  val inputLevel = AppSettings.meterScale.toScale(meter.inputLevelValue)
  val displayLevel = AppSettings.meterScale.toScale(meter.displayLevelValue)
  val mixLevel = AppSettings.meterScale.toScale(meter.mixLevelValue)
  // The channel's thresholds are refreshed before segment states and colours are computed from
  // them.
  colors.update(visibleBars, top, bottom, settings)
  drawSegments(
    drawScope,
    segments,
    segmentStates(inputLevel, displayLevel, mixLevel, top, bottom, visibleBars, settings),
    colors,
    settings,
    inputLevel,
    displayLevel,
    top,
    bottom,
    visibleBars
  )
  if (AppSettings.showScale) {
    drawScaleLabels(drawScope, textMeasurer, layout, top, bottom, label, settings)
  }
}

/**
 * One full-size segmented bar meter of [channel] under its [label], scaled from 0 dBFS down to
 * -60 dBFS in the current meter scale; [stereo] narrows the bar so that two fit side by side.
 */
@Composable
fun drawMeterBar(channel: ChannelInfo, label: String, modifier: Modifier = Modifier, stereo: Boolean = false) {
  val settings = AppSettings.getInstance()
  val colors = remember { HistogramCache() }
  val textMeasurer = rememberTextMeasurer()
  val scale = settings.meterScale
  BoxWithConstraints(modifier) {
    MeterBarContent(stereo, settings, channel, colors, scale.toScale(0.0), scale.toScale(-60.0), textMeasurer, label, 40, 3f)(this)
  }
}

// The name of a bar, e.g. "L"
@Composable
fun MeterLabel(label: String) {
  Text(label, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
}

/**
 * Level of each segment from the top one down, spread evenly from [top] to [bottom]; four segments
 * from 0 to -60 dB are at 0, -20, -40 and -60.
 */
internal fun segmentLevels(top: Double, bottom: Double, count: Int): List<Double> =
  List(count) { top + it * (bottom - top) / maxOf(1, count - 1) }

// Segment rectangles from the top one down, spanning x from start to end
internal fun buildSegments(size: Size, start: Float, end: Float, geometry: MeterGeometry, count: Int): List<Rect> =
  List(count) {
    val y = it * (geometry.segmentHeight + geometry.segmentSpacing)
    Rect(start, y, minOf(end, size.width), y + geometry.segmentHeight)
  }

/**
 * Which segments are lit: every segment up to the higher of [input] and [display] (the peak, which
 * falls back after each peak), and, with auto-format on, the one segment holding [mix].
 */
internal fun segmentStates(
  input: Double,
  display: Double,
  mix: Double,
  top: Double,
  bottom: Double,
  count: Int,
  settings: AppSettings
): List<Boolean> = segmentColors(input, display, mix, top, bottom, count, settings) { segmentLevels(top, bottom, count) }

/**
 * As segmentStates, with the segment levels taken from [segments] (numbers, top segment first).
 */
internal fun segmentColors(
  input: Double,
  display: Double,
  mix: Double,
  top: Double,
  bottom: Double,
  count: Int,
  settings: AppSettings,
  segments: () -> List<*>
): List<Boolean> {
  val levels = segments().map { (it as Number).toDouble() }
  val level = maxOf(input, display)
  val held = if (settings.autoFormat && mix > bottom) levels.indexOfFirst { it <= mix } else -1
  return levels.mapIndexed { i, segmentLevel -> segmentLevel <= level || i == held }
}

// Paints each segment in its colour from [colors], dimmed when it is not lit
internal fun drawSegments(
  drawScope: DrawScope,
  segments: List<Rect>,
  states: List<Boolean>,
  colors: HistogramCache,
  settings: AppSettings,
  input: Double,
  display: Double,
  top: Double,
  bottom: Double,
  count: Int
) {
  for (i in 0 until minOf(count, segments.size, states.size)) {
    drawScope.drawRect(colors.getColor(i, states[i]), segments[i].topLeft, segments[i].size)
  }
}

// dB marks every 10 dB from [top] down to [bottom] along the left edge of the bar
internal fun drawScaleLabels(
  drawScope: DrawScope,
  textMeasurer: TextMeasurer,
  geometry: MeterGeometry,
  top: Double,
  bottom: Double,
  label: String,
  settings: AppSettings
) {
  val style = TextStyle(color = Color.White.copy(alpha = 0.7f), fontSize = 10.sp)
  val height = drawScope.size.height
  var mark = top
  while (mark >= bottom) {
    val text = textMeasurer.measure("%.0f".format(mark), style)
    val y = ((top - mark) / (top - bottom) * height).toFloat()
    drawScope.drawText(text, topLeft = Offset(0f, (y - text.size.height / 2f).coerceIn(0f, drawScope.size.height - text.size.height)))
    mark -= 10.0
  }
}
