package com.bravirix.meter

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlin.math.min

internal class VuMeterContent(
    private val meter: TextMeasurer,
    private val settings: AppSettings,
    private val levels: ChannelInfo,
    private val floorDb: Double,
    private val scale: State<Float>,
    private val peakHoldOffset: Double,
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
            drawScaleLabels(meter, Offset(cx, cy + 3f), width * 0.45f * 1.52f)
            val needleLength = width * 0.45f * 2f
            val needleWidth = needleLength * 0.016f
            val needleHeight = needleLength * 0.27f
            // The needle swing is capped at 70 degrees, however large the scale state gets.
            val angle = min(scale.value, 70f)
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
            val loudnessText = if (levels.displayLevel <= floorDb - 20.0) {
                "-∞"
            } else {
                "%.1f".format(levels.displayLevel)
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
            modifier = Modifier.placeAt(45.dp, 20.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = "Over",
                color = Color.White.copy(alpha = 0.2f),
                fontSize = lampLabelSize,
            )
            // The lamp lights once the level reaches the threshold
            val lampColor = if (levels.peakHoldDb >= peakHoldOffset) {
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
