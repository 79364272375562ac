/*
 * Draws a stereo goniometer in Compose from the shared AudioSampleBuffer. Each GonioSample is
 * rotated 45 degrees so that the sum of its two channels runs vertically and their difference
 * horizontally, and toScreen then squashes it with tanh so every point stays inside the outer
 * ring. Around the trace the composable draws three reference rings, two diagonals, a correlation
 * bar along the bottom and text labels. While it is in composition it turns on the goniometer feed
 * of MeterUdpClient. The Box records its pixel size so the dp offsets of the labels come from the
 * same 0.42 radius factor the Canvas uses.
 */
package com.bravirix.meter

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt
import kotlin.math.tanh

private val ringScales = listOf(0.5f, 0.75f, 1f)
private const val SQRT_HALF = 0.70710677f
private const val tickWidth = 1.5f

@Composable
fun drawGoniometer(
    lMod: String,
    rMod: String,
    lineStyle: Modifier = Modifier,
    modifier: MeterScaleAnchors? = null
) {
    val data = AudioSampleBuffer.instance
    val density = LocalDensity.current

    val vuM = AppSettings.gonioScopeMode == ScopeMode.VU

    val points: List<GonioSample> = data.samples
    val correlation = data.correlation
    val noSignal = data.isStale()
    // The value is discarded; if updateCount is snapshot state, reading it here makes this
    // composable recompose each time it changes.
    data.updateCount

    // VU mode spreads the trace wider
    val goniometer = if (vuM) {
        1.8f
    } else {
        1f
    }
    val goniometerAngle = if (vuM) {
        2.2f
    } else {
        1f
    }
    // SQRT_HALF undoes the length gained by the 45 degree rotation in toScreen, and tickWidth and
    // the mode factor enlarge it: normally 0.7071 * 1.5 = 1.06, in VU mode 1.06 * 1.8 = 1.91
    // across and 1.06 * 2.2 = 2.33 up and down, so a sample with x = y = 1 gives dy = -2.12 *
    // radius before tanh in normal mode.
    val nonlinear = SQRT_HALF * tickWidth * goniometer
    val dispRange = SQRT_HALF * tickWidth * goniometerAngle

    // It is asked for again whenever the client connects to a server.
    // The source is active only while this composable is on screen and is switched off when it
    // leaves composition.
    DisposableEffect(MeterUdpClient.currentServer) {
        MeterUdpClient.setGoniometerEnabled(true)
        onDispose {
            MeterUdpClient.setGoniometerEnabled(false)
        }
    }

    val canvasSize = remember { mutableStateOf(IntSize.Zero) }

    Box(
        modifier = lineStyle
            .fillMaxSize()
            .background(Color.DarkGray)
            .meterScaleAnchor(21, modifier)
            .onSizeChanged { canvasSize.value = it }
    ) {
        // Before the first layout pass canvasSize is IntSize.Zero, so all label positions start at
        // the top-left corner until onSizeChanged stores the real size and recomposes.
        val widthDp = with(density) { canvasSize.value.width.toDp() }
        val heightDp = with(density) { canvasSize.value.height.toDp() }
        // Uses the same 0.42 fraction of the shorter side as ringRadius in the Canvas, but in dp,
        // so the labels follow the outer ring.
        val radiusDp = (if (widthDp < heightDp) widthDp else heightDp) * 0.42f
        val centerXDp = widthDp / 2f
        val centerYDp = heightDp / 2f

        Canvas(modifier = Modifier.fillMaxSize()) {
            val cx = size.width / 2f
            val cy = size.height / 2f
            val ringRadius = min(size.width, size.height) * 0.42f
            val px = with(density) { 1.dp.toPx() }

            // Rings sit at half, three quarters and the full radius, and the full ring is drawn
            // brighter.
            for (scale in ringScales) {
                val alpha = if (scale == 1f) 0.5f else 0.3f
                drawCircle(
                    color = Color.LightGray.copy(alpha = alpha),
                    radius = ringRadius * scale,
                    center = Offset(cx, cy),
                    style = Stroke(width = 0.75f * px)
                )
            }

            val lineWidth = 0.75f * px
            // The two diagonals run to the corners of the square around the outer ring; samples
            // with only x or only y nonzero fall on these lines, because then dx and dy in
            // toScreen have equal size.
            drawLine(
                color = Color.LightGray.copy(alpha = 0.25f),
                start = Offset(cx - ringRadius, cy + ringRadius),
                end = Offset(cx + ringRadius, cy - ringRadius),
                strokeWidth = lineWidth
            )
            drawLine(
                color = Color.LightGray.copy(alpha = 0.25f),
                start = Offset(cx + ringRadius, cy + ringRadius),
                end = Offset(cx - ringRadius, cy - ringRadius),
                strokeWidth = lineWidth
            )

            // The trace is drawn in segments of about 1/64 of the points; older segments fade out
            val count = points.size
            if (count != 0) {
                // For 1000 points step is 15, giving about 67 segments; below 128 points step is 1
                // and every segment is a single line.
                val step = max(1, count / 64)
                val traceColor = Color(0xFF00FF00)
                // A list of one point skips the loop because start < 0 fails, so no trace is
                // drawn; the max only keeps the division defined.
                val denominator = max(count - 1, 1).toFloat()
                var start = 0
                while (start < count - 1) {
                    val end = min(start + step, count - 1)
                    // Alpha rises linearly with the segment's last index: with 1000 points the
                    // segment ending at 999 gets 0.9, while the first one, ending at 15, gets (1 -
                    // 984/999) * 0.9 ≈ 0.013 and is skipped by the 0.02 test below; a stale buffer
                    // dims everything to at most 0.2.
                    val fade = (1f - (count - 1 - end) / denominator) * (if (noSignal) 0.2f else 0.9f)
                    if (fade > 0.02f) {
                        val path = Path()
                        // The path starts one point before start, so each segment's line also
                        // covers the last step of the segment before it; for the first segment
                        // this index is 0 itself.
                        val first = toScreen(points[max(start - 1, 0)], cx, cy, ringRadius, nonlinear, dispRange)
                        path.moveTo(first.x, first.y)
                        for (i in start..end) {
                            val point = toScreen(points[i], cx, cy, ringRadius, nonlinear, dispRange)
                            path.lineTo(point.x, point.y)
                        }
                        drawPath(
                            path = path,
                            color = traceColor.copy(alpha = fade * 0.3f),
                            style = Stroke(width = 0.5f * px, cap = StrokeCap.Round, join = StrokeJoin.Round)
                        )
                        // Dots mark each sample at the full segment alpha on top of the fainter
                        // line; because the next segment begins at this end, boundary points are
                        // drawn by both.
                        for (i in start..end) {
                            val point = toScreen(points[i], cx, cy, ringRadius, nonlinear, dispRange)
                            drawCircle(color = traceColor.copy(alpha = fade), radius = px, center = point)
                        }
                    }
                    start = end
                }
            }

            // Correlation bar from -1 (left) to +1 (right)
            val correlationValue = correlation.coerceIn(-1.0, 1.0).toFloat()
            val barHeight = 4f * px
            val markerHeight = 10f * px
            val sideMargin = 16f * px
            // The bar lies 20 dp above the bottom edge and 16 dp in from each side, red at both
            // ends, yellow between and green in the middle.
            val barBottom = size.height - 20f * px
            val barTop = barBottom - barHeight
            val barWidth = size.width - sideMargin * 2f
            val barLeft = sideMargin
            drawRect(
                brush = Brush.horizontalGradient(
                    colors = listOf(
                        Color(0xFFFF0000),
                        Color(0xFFFFFF00),
                        Color(0xFF00FF00),
                        Color(0xFFFFFF00),
                        Color(0xFFFF0000)
                    )
                ),
                topLeft = Offset(barLeft, barTop),
                size = Size(barWidth, barHeight),
                alpha = 0.55f
            )
            // Maps correlation onto the bar: -1 gives barLeft, 0 the middle, 0.5 three quarters of
            // the width and +1 the right end.
            val markerX = barLeft + barWidth * (0.5f + correlationValue * 0.5f)
            // The 10 dp marker is centred on the 4 dp bar and reaches 3 dp beyond it above and
            // below.
            drawLine(
                color = Color.White,
                start = Offset(markerX, barTop - (markerHeight - barHeight) / 2f),
                end = Offset(markerX, barTop - (markerHeight - barHeight) / 2f + markerHeight),
                strokeWidth = px * 2f
            )
        }

        val fontSize = 18.sp
        val textColor = Color.LightGray.copy(alpha = 0.8f)
        // The M sits 17 dp above the top of the outer ring, 4 dp left of the centre line.
        Text(
            text = "M",
            modifier = Modifier.offset(x = centerXDp - 4.dp, y = centerYDp - radiusDp - 17.dp),
            color = textColor,
            fontSize = fontSize
        )
        // Taking 0.72 of the radius along both axes puts lMod near the lower-left diagonal, about
        // 0.72 * 1.41 = 1.02 radii from the centre, just outside the outer ring; rMod below
        // mirrors it on the right.
        Text(
            text = lMod,
            modifier = Modifier.offset(
                x = centerXDp - radiusDp * 0.72f - 13.dp,
                y = centerYDp + radiusDp * 0.72f + 1.dp
            ),
            color = textColor,
            fontSize = fontSize
        )
        Text(
            text = rMod,
            modifier = Modifier.offset(
                x = centerXDp + radiusDp * 0.72f - 3.dp,
                y = centerYDp + radiusDp * 0.72f + 1.dp
            ),
            color = textColor,
            fontSize = fontSize
        )

        // The label appears only while isStale reports true, the same case in which the trace is
        // dimmed.
        if (noSignal) {
            Text(
                text = "NO SIGNAL",
                modifier = Modifier.align(Alignment.Center).padding(bottom = 40.dp),
                color = Color.LightGray.copy(alpha = 0.6f),
                fontSize = 13.sp
            )
        }
    }
}

// Maps a stereo sample to screen space, compressing the distance from the center with tanh
private fun toScreen(
    sample: GonioSample,
    centerX: Float,
    centerY: Float,
    radius: Float,
    scaleX: Float,
    scaleY: Float
): Offset {
    // This rotates by 45 degrees: equal x and y land straight up the vertical axis and opposite
    // ones on the horizontal, with negative dy meaning up on screen.
    val dx = (sample.y - sample.x) * scaleX * radius
    val dy = -(sample.y + sample.x) * scaleY * radius
    val distance = sqrt(dx * dx + dy * dy)
    // Guards the division below against a zero distance.
    if (distance < 0.0001f) {
        return Offset(centerX, centerY)
    }
    val normalized = distance / radius
    // tanh(n)/n rescales the vector so its length becomes tanh(n) radii: near zero the factor is
    // about 1, and for x = y = 1 in normal mode n = 2.12 gives tanh 0.97, so the point lands at
    // 0.97 of the radius and never reaches the ring.
    val factor = tanh(normalized) / normalized
    return Offset(centerX + dx * factor, centerY + dy * factor)
}
