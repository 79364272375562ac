package com.bravirix.meter

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.min

internal class VuMeterContent(
    private val textMeasurer: TextMeasurer,
    private val settings: AppSettings,
    private val meter: ChannelInfo,
    private val floorDb: Double,
    private val needle: State<Float>,
    private val lampThreshold: Double,
) {
    @Composable
    operator fun invoke(scope: BoxWithConstraintsScope) {
        // The dial is sized from the shorter side so it stays round in wide or tall boxes.
        val meterSize = minOf(scope.maxWidth, scope.maxHeight)
        // The lamp never shrinks below 8 dp; above 160 dp of height it tracks 5% of it.
        val lampSize = maxOf(8.dp, scope.maxHeight * 0.05f)
        val density = LocalDensity.current
        // Dividing by fontScale cancels the system text scaling so the label matches the lamp's
        // pixel size.
        val lampLabelSize = scaledFontSize(with(density) { lampSize.toPx() } / density.fontScale, 10f)

        Canvas(modifier = Modifier.fillMaxSize()) {
            val width = size.width
            val height = size.height
            val minSide = min(width, height)
            // The needle pivots at the bottom centre of the face
            val cx = width / 2f
            // Using the full height puts the pivot on the bottom edge, so only the upper half of
            // each arc shows.
            val cy = height
            drawRect(color = Color(0xFF262626), size = size)
            drawRect(color = Color.Black.copy(alpha = 0.8f), size = size, style = Stroke(width = 2f))
            drawMeterArc(cx, cy, width * 0.404f, 209.0, -60.0, false, Color.White, minSide * 0.008f)
            drawMeterArc(cx, cy, width * 0.404f, 290.0, -29.0, false, Color.Red, minSide * 0.038f)
            // The labels sit 3 px below the pivot and use a radius of 0.684 of the width, outside
            // the white arc at 0.404.
            drawScaleLabels(textMeasurer, Offset(cx, cy + 3f), width * 0.45f * 1.52f)
            val needleLength = width * 0.45f * 2f
            val needleWidth = needleLength * 0.016f
            val needleHeight = needleLength * 0.27f
            // The needle swing is capped at 70 degrees, however large the needle state gets.
            val angle = min(needle.value, 70f)
            rotate(degrees = angle, pivot = Offset(cx, cy)) {
                drawRoundRect(
                    brush = Brush.horizontalGradient(
                        listOf(Color.Red, Color(0xFFFFA500)),
                        startX = cx - needleWidth / 2f,
                        endX = cx + needleWidth / 2f,
                    ),
                    topLeft = Offset(cx - needleWidth / 2f, cy - needleLength * 0.3f - needleHeight / 2f),
                    size = Size(needleWidth, needleHeight),
                    cornerRadius = CornerRadius(needleLength * 0.01f, needleLength * 0.01f),
                    blendMode = BlendMode.SrcOver,
                )
            }
            // Drawn last so the black hub covers the needle's lower end.
            drawMeterArc(cx, cy, width * 0.13f, 180.0, 0.0, false, Color.Black, 0f, true)
        }

        if (AppSettings.isShowLoudness) {
            // Levels 20 dB or more below the floor print as minus infinity instead of a number.
            val loudnessText = if (meter.displayLevelValue <= floorDb - 20.0) {
                "-∞"
            } else {
                "%.1f".format(meter.displayLevelValue)
            }
            Text(
                text = loudnessText,
                modifier = with(scope) { Modifier.align(Alignment.BottomCenter) }.padding(bottom = 6.dp),
                color = Color.White,
                fontSize = scaledFontSize((meterSize * 0.08f).value, 10f),
                fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.Monospace,
            )
        }

        Row(
            modifier = Modifier.centerFromTopEnd(45.dp, 20.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = "Over",
                color = Color.White.copy(alpha = 0.2f),
                fontSize = lampLabelSize,
            )
            // The lamp lights once the level reaches the threshold
            val lampColor = if (meter.peakDbValue >= lampThreshold) {
                Color.Red
            } else {
                Color.White.copy(alpha = 0.2f)
            }
            Box(
                modifier = Modifier
                    .padding(start = 8.dp)
                    .size(lampSize)
                    .background(lampColor, CircleShape)
            )
        }
    }
}

/**
 * A needle VU meter of [meter] with its [label]. The needle follows the meter's fast average with
 * a spring that is stiffer for larger jumps; the lamp lights at 0 dBFS in the current scale.
 */
@Composable
fun VuMeter(meter: ChannelInfo, label: String, modifier: Modifier = Modifier) {
    val settings = AppSettings.getInstance()
    val textMeasurer = rememberTextMeasurer()
    val stiffness = remember { mutableFloatStateOf(200f) }
    val target = remember { mutableFloatStateOf(VuScale.needleAngle(-80.0).toFloat()) }
    val needle = remember { mutableFloatStateOf(target.floatValue) }
    LaunchedEffect(meter) {
        snapshotFlow { meter.fastAverageValue }.collect { MeterValueAnimator(meter, stiffness, target).update() }
    }
    LaunchedEffect(Unit) { SpringAnimationLoop(needle, target, stiffness).animate() }
    Column(modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        BoxWithConstraints(Modifier.weight(1f, fill = false).aspectRatio(1.3f)) {
            VuMeterContent(textMeasurer, settings, meter, -60.0, needle, settings.meterScale.toScale(0.0))(this)
        }
        Text(label, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * The VU dial: -20 VU to +3 VU spread over 61 degrees either side of upright, in proportion to the
 * signal voltage as on a VU meter, so 0 VU sits about 23 degrees right of upright. The needle reads
 * the channel's fast average, which the level frames set 20 dB under the rms level in dBFS; 0 VU is
 * an rms level of -18 dBFS (EBU R 68), so a fast average of -38 dB.
 */
internal object VuScale {
    val marks = listOf(-20, -10, -7, -5, -3, 0, 3)

    private const val ZERO_VU = -38.0

    // Maps value from fromLow..fromHigh onto toLow..toHigh, e.g. 5 of 0..10 onto 200..600 gives 400
    fun mapRange(value: Double, fromLow: Double, fromHigh: Double, toLow: Double, toHigh: Double): Double =
        toLow + (value - fromLow) / (fromHigh - fromLow) * (toHigh - toLow)

    // The needle's angle from upright for a fast average of dB
    fun needleAngle(dB: Double): Double = vuAngle(dB - ZERO_VU)

    fun vuAngle(vu: Double): Double = mapRange(10.0.pow(vu / 20.0), 0.1, 10.0.pow(3.0 / 20.0), -61.0, 61.0)
}

/**
 * An arc around (cx, cy) from [startAngle] clockwise to [endAngle] (degrees, 0 = three o'clock, 270 =
 * upright), stroked [strokeWidth] wide or, with [fill], filled.
 */
internal fun DrawScope.drawMeterArc(
    cx: Float,
    cy: Float,
    radius: Float,
    startAngle: Double,
    endAngle: Double,
    useCenter: Boolean,
    color: Color,
    strokeWidth: Float,
    fill: Boolean = false,
) {
    drawArc(
        color = color,
        startAngle = startAngle.toFloat(),
        sweepAngle = (endAngle - startAngle).mod(360.0).toFloat(),
        useCenter = useCenter,
        topLeft = Offset(cx - radius, cy - radius),
        size = Size(radius * 2f, radius * 2f),
        style = if (fill) Fill else Stroke(width = strokeWidth),
    )
}

// The VU marks around [pivot] at [radius], kept inside the dial; the marks above 0 VU are red
internal fun DrawScope.drawScaleLabels(textMeasurer: TextMeasurer, pivot: Offset, radius: Float) {
    val style = TextStyle(fontSize = (size.width * 0.04f).toSp(), fontWeight = FontWeight.Bold)
    for (mark in VuScale.marks) {
        val text = textMeasurer.measure(if (mark > 0) "+$mark" else "$mark", style)
        val angle = Math.toRadians(VuScale.vuAngle(mark.toDouble()))
        val x = pivot.x + radius * sin(angle).toFloat() - text.size.width / 2f
        val y = pivot.y - radius * cos(angle).toFloat() - text.size.height / 2f
        drawText(
            text,
            color = if (mark > 0) Color.Red else Color.White,
            topLeft = Offset(x.coerceIn(0f, size.width - text.size.width), y.coerceIn(0f, size.height - text.size.height)),
        )
    }
}

// A text size of [size], never under [min]
internal fun scaledFontSize(size: Float, min: Float): TextUnit = maxOf(size, min).sp
