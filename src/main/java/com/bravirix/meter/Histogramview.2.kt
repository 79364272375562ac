package com.bravirix.meter

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlin.math.absoluteValue
import kotlin.ranges.coerceIn

@Composable
private fun VerticalTextH(s: String, modifier: Modifier = Modifier) {
    // The box has a fixed size, so longer text is cut to one line with an ellipsis.
    Box(
        modifier = modifier
            .width(202.dp)
            .height(44.dp)
            .graphicsLayer {
                // A 180 degree rotation combined with a vertical flip leaves the content mirrored
                // left to right only.
                rotationZ = 180f
                scaleY = -1f
            }
            .background(Color.White.copy(alpha = 0.1f), RoundedCornerShape(6.dp))
            .border(0.5.dp, Color.White.copy(alpha = 0.25f), RoundedCornerShape(6.dp))
            .padding(horizontal = 7.dp, vertical = 6.dp),
        contentAlignment = Alignment.TopStart
    ) {
        Text(
            text = s,
            modifier = Modifier.align(Alignment.Center),
            color = Color.White.copy(alpha = 0.2f),
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
            maxLines = 1,
        )
    }
}

@Composable
private fun VerticalSlider(level: Double, onLevel: (Double) -> Unit, modifier: Modifier = Modifier) {
    // Clamped because fillMaxHeight needs a fraction in 0..1; an out-of-range level still draws as
    // empty or full.
    val amplitude = level.toFloat().coerceIn(0f, 1f)

    Box(
        modifier = modifier
            .pointerInput(Unit) {
                detectTapGestures {
                    // Tap y is measured from the top, so it is divided by the height and clamped
                    // to 0..1, then inverted so the bottom gives 0 and the top gives 1; a tap a
                    // quarter of the way down a 200 px slider gives 1 - 0.25 = 0.75.
                    val v = (it.y / size.height).coerceIn(0f, 1f)
                    onLevel(1f - v.toDouble())
                }
            }
            .pointerInput(Unit) {
                // Only mostly vertical drags change the level; when the horizontal component is
                // larger the event is ignored, so a sideways swipe does not move the value.
                detectDragGestures { change, dragAmount ->
                    if (dragAmount.x.absoluteValue > dragAmount.y.absoluteValue) {
                        // Let parent view handle horizontal drag
                    } else {
                        // Uses the absolute pointer position rather than summing dragAmount, so
                        // the level follows the finger and a drag past either end clamps to 0 or
                        // 1.
                        val v = (change.position.y / size.height).coerceIn(0f, 1f)
                        onLevel(1f - v.toDouble())
                    }
                }
            },
        contentAlignment = Alignment.BottomCenter
    ) {
        // Track
        Box(
            modifier = Modifier
                .width(20.dp)
                .fillMaxHeight()
                .background(Color.LightGray.copy(alpha = 0.1f), RoundedCornerShape(3.dp))
        )
        // Filled part
        Box(
            modifier = Modifier
                .width(20.dp)
                .fillMaxHeight(amplitude)
                .background(Color.LightGray.copy(alpha = 0.35f), RoundedCornerShape(3.dp))
                .align(Alignment.BottomCenter)
        )
        // Thumb at the top of the filled part
        Box(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxHeight(amplitude)
                .wrapContentHeight(Alignment.Top)
                .offset(y = (-10f).dp)
                .width(20.dp)
                .height(20.dp)
                .clip(CircleShape)
                .background(Color.LightGray)
        )
    }
}

/**
 * Passes every callback through unchanged to CustomTargetDialogContent, inside a
 * scaledDialogSurface.
 */
@Composable
private fun CustomTargetDialog(
    target: Double,
    title: String,
    onPreview: (Double) -> Unit,
    onValueChange: (Double) -> Unit,
    showExtraButton: Boolean,
    onExtra: () -> Unit,
    onDismissRequest: () -> Unit,
    onFinish: () -> Unit,
) {
    scaledDialogSurface {
        // With usePlatformDefaultWidth off, the dialog is not held to the platform's default
        // width, and its content sets the width.
        Dialog(onDismissRequest = onDismissRequest, properties = DialogProperties(usePlatformDefaultWidth = false)) {
            CustomTargetDialogContent(
                onDismissRequest = onDismissRequest,
                onFinish = onFinish,
                showExtraButton = showExtraButton,
                onExtra = onExtra,
                title = title,
                onValueChange = onValueChange,
                onPreview = onPreview,
                target = target,
            )
        }
    }
}
