/*
 * Stateless Compose building blocks for the meter's histogram controls: a text formatter for the
 * analysis window, a panel modifier, a divider, a two-cell stream toggle, a mirrored caption box,
 * a vertical level slider and a target-editing dialog. None of these functions keep state of their
 * own. Callers pass in the current values, such as level, mode and target, and get taps, drags and
 * edits back through callbacks. To show any change, the caller must update its state and recompose
 * with the new values.
 */
package com.bravirix.meter

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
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
import kotlin.math.roundToInt
import kotlin.ranges.coerceIn

/**
 * Any value of zero or below, including negative input, gives "Auto". Positive seconds are first
 * rounded to whole minutes, so very short windows can show as minutes or even 0m. For example, 29
 * s becomes 0.48 min, which rounds to 0 and shows as "Window: 0m".
 */
internal fun formatWindowLabel(seconds: Double): String {
    if (seconds <= 0) {
        return "Window: Auto"
    }
    // roundToInt rounds to the nearest whole minute. For example, 5400 s becomes 90.0, which gives
    // 90. The hour and minute split below then turns that into "1h30m".
    val totalMinutes = (seconds / 60.0).roundToInt()
    return if (totalMinutes < 60) {
        "Window: ${totalMinutes}m"
    } else {
        val hours = totalMinutes / 60
        val minutes = totalMinutes % 60
        // On an exact hour the minutes part is left out. For example, 7200 s becomes 120 min,
        // which gives 2h and 0m, so the label is "Window: 2h" and not "2h0m".
        if (minutes == 0) {
            "Window: ${hours}h"
        } else {
            "Window: ${hours}h${minutes}m"
        }
    }
}

// Rounded panel with a translucent fill and a hairline border.
internal fun Modifier.applyBarPadding(
    fillColor: Color = Color.White.copy(alpha = 0.09f),
    borderColor: Color = Color.White.copy(alpha = 0.12f),
    cornerRadius: Int = 8,
): Modifier =
    clip(RoundedCornerShape(cornerRadius.dp))
        .background(fillColor, RoundedCornerShape(cornerRadius.dp))
        .border(0.5.dp, borderColor, RoundedCornerShape(cornerRadius.dp))

/**
 * Draws a 1dp by 32dp vertical rule. The 18dp of horizontal padding on each side sets the gap
 * between the groups it separates.
 */
@Composable
internal fun barDivider() {
    Box(
        modifier =
            Modifier
                .padding(horizontal = 18.dp)
                .width(1.dp)
                .height(32.dp)
                .background(Color.White.copy(alpha = 0.1f)),
    )
}

/**
 * Draws two 44dp-wide tappable cells. The left cell shows the intensity level under a fixed "INT"
 * caption and reports taps through onLevelTapped. The right cell shows a dot, the caller's label
 * and the mode name, and reports taps through onModeTapped. Neither tap changes level or mode
 * here; the caller must pass in new values.
 */
@Composable
internal fun streamControl(
    label: String,
    accent: Color,
    level: PseudoMode,
    mode: StreamMode,
    onLevelTapped: () -> Unit,
    onModeTapped: () -> Unit,
) {
    // Every mode other than OFF counts as active. Active mode brightens the border, the right
    // cell's fill, the dot and the text, while OFF fades them toward low-alpha white.
    val active = mode != StreamMode.OFF
    val containerShape = RoundedCornerShape(8.dp)
    // The clip comes before the border so that both cell backgrounds, and their click ripples, are
    // cut to the same rounded corners the border traces.
    Row(
        modifier =
            Modifier
                .clip(containerShape)
                .border(0.5.dp, accent.copy(alpha = if (active) 0.35f else 0.1f), containerShape),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(
            modifier =
                Modifier
                    .width(44.dp)
                    .heightIn(min = 36.dp)
                    .background(accent.copy(alpha = 0.12f))
                    .clickable(onClick = onLevelTapped)
                    .padding(vertical = 3.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = "INT",
                color = accent.copy(alpha = 0.55f),
                fontSize = 8.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 9.sp,
                maxLines = 1,
            )
            Text(
                text = level.label,
                color = accent,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = 12.sp,
                maxLines = 1,
            )
        }
        // A thin separator between the level cell and the mode cell. It is slightly shorter than
        // the 36dp minimum cell height.
        Box(
            modifier =
                Modifier
                    .width(0.5.dp)
                    .height(28.dp)
                    .background(Color.White.copy(alpha = 0.1f)),
        )
        Column(
            modifier =
                Modifier
                    .width(44.dp)
                    .heightIn(min = 36.dp)
                    .background(if (active) accent.copy(alpha = 0.1f) else Color.White.copy(alpha = 0.05f))
                    .clickable(onClick = onModeTapped)
                    .padding(vertical = 3.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Box(
                modifier =
                    Modifier
                        .size(5.dp)
                        .clip(CircleShape)
                        .background(if (active) accent.copy(alpha = 0.85f) else accent.copy(alpha = 0.25f)),
            )
            // copy(alpha = 0.65f) replaces the chosen color's alpha rather than multiplying it.
            // When inactive, the label therefore shows at 0.65 alpha white, which is brighter than
            // the 0.35 used for the mode name below it.
            Text(
                text = label,
                color = (if (active) accent else Color.White.copy(alpha = 0.35f)).copy(alpha = 0.65f),
                fontSize = 9.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 10.sp,
                maxLines = 1,
            )
            Text(
                text = mode.label,
                color = if (active) accent else Color.White.copy(alpha = 0.35f),
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = 11.sp,
                maxLines = 1,
            )
        }
    }
}

/**
 * A 180° rotation flips both axes, and scaleY = -1 flips the vertical one back. Together they
 * leave only a left-right mirror, so the single faint, ellipsized line of text shows mirrored
 * inside a fixed 202 by 44dp box.
 */
@Composable
private fun VerticalTextH(s: String, modifier: Modifier = Modifier) {
    Box(
        modifier = modifier
            .width(202.dp)
            .height(44.dp)
            .graphicsLayer {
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

/**
 * The level is clamped to 0..1 only for drawing the fill and thumb. Taps and drags report 1 -
 * y/height, so the top edge gives 1 and the bottom gives 0. For example, a tap at y = 30 on a
 * 120px-tall slider gives 0.25, which reports 0.75.
 */
@Composable
internal fun VerticalSlider(level: Double, onLevel: (Double) -> Unit, modifier: Modifier = Modifier) {
    val amplitude = level.toFloat().coerceIn(0f, 1f)

    Box(
        modifier = modifier
            .pointerInput(Unit) {
                detectTapGestures {
                    val v = (it.y / size.height).coerceIn(0f, 1f)
                    onLevel(1f - v.toDouble())
                }
            }
            .pointerInput(Unit) {
                // A drag step updates the level only when its vertical movement is at least as
                // large as its horizontal movement, so equal movement counts as vertical. Steps
                // where horizontal movement is larger are skipped and do not change the level.
                detectDragGestures { change, dragAmount ->
                    if (dragAmount.x.absoluteValue > dragAmount.y.absoluteValue) {
                        // Let parent view handle horizontal drag
                    } else {
                        // The finger position is clamped, so dragging past either end reports
                        // exactly 0 or 1.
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
 * Passes its arguments on to CustomTargetDialogContent under new names: title becomes label,
 * onValueChange becomes onLabelChange, onPreview becomes onTargetChange, onFinish becomes
 * onConfirm, and target becomes targetLufs. The extra button's visibility and action are passed
 * through unchanged.
 */
@Composable
internal fun CustomTargetDialog(
    target: Double,
    title: String,
    onPreview: (Double) -> Unit,
    onValueChange: (String) -> Unit,
    showExtraButton: Boolean,
    onExtra: () -> Unit,
    onDismissRequest: () -> Unit,
    onFinish: () -> Unit,
) {
    ScaledDialogSurface {
        // Turning off usePlatformDefaultWidth lets the content choose its own width. The same
        // onDismissRequest handles outside or back dismissals and is also passed to the content.
        Dialog(onDismissRequest = onDismissRequest, properties = DialogProperties(usePlatformDefaultWidth = false)) {
            CustomTargetDialogContent(
                onDismissRequest = onDismissRequest,
                onConfirm = onFinish,
                showExtraButton = showExtraButton,
                onExtra = onExtra,
                label = title,
                onLabelChange = onValueChange,
                onTargetChange = onPreview,
                targetLufs = target,
            )
        }
    }
}
