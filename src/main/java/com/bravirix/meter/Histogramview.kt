package com.bravirix.meter

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt

/**
 * Formats a time span in seconds as a short label; zero or negative seconds means no fixed span,
 * shown as "Auto". Example: 5400.0 gives "Window: 1h30m", 7200.0 gives "Window: 2h".
 */
private fun formatWindowLabel(seconds: Double): String {
    if (seconds <= 0) {
        return "Window: Auto"
    }
    // Rounds to whole minutes before splitting, so 3570 seconds (59.5 minutes) becomes 60 and
    // reads "1h", not "59m".
    val totalMinutes = (seconds / 60.0).roundToInt()
    return if (totalMinutes < 60) {
        "Window: ${totalMinutes}m"
    } else {
        val hours = totalMinutes / 60
        val minutes = totalMinutes % 60
        // Drops the minutes part when the hours are whole, so the label stays as short as
        // possible.
        if (minutes == 0) {
            "Window: ${hours}h"
        } else {
            "Window: ${hours}h${minutes}m"
        }
    }
}

// Rounded panel with a translucent fill and a hairline border.
private fun Modifier.applyBarPadding(
    fillColor: Color = Color.White.copy(alpha = 0.09f),
    borderColor: Color = Color.White.copy(alpha = 0.12f),
    cornerRadius: Int = 8,
): Modifier =
    clip(RoundedCornerShape(cornerRadius.dp))
        .background(fillColor, RoundedCornerShape(cornerRadius.dp))
        .border(0.5.dp, borderColor, RoundedCornerShape(cornerRadius.dp))

/**
 * Vertical rule used between groups in a bar.
 */
@Composable
private fun barDivider() {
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
 * Two-part control: the left half shows the level and calls onLevelTapped, the right half shows
 * the mode and calls onModeTapped. Each half is its own click target.
 */
@Composable
private fun streamControl(
    label: String,
    accent: Color,
    level: PseudoMode,
    mode: StreamMode,
    onLevelTapped: () -> Unit,
    onModeTapped: () -> Unit,
) {
    // Any mode other than OFF counts as active and brightens the border, dot, fill and text of the
    // mode half.
    val active = mode != StreamMode.OFF
    val containerShape = RoundedCornerShape(8.dp)
    // Clipping to the same shape as the border makes the fill colours of both halves follow the
    // rounded corners.
    Row(
        modifier =
            Modifier
                .clip(containerShape)
                .border(0.5.dp, accent.copy(alpha = if (active) 0.35f else 0.1f), containerShape),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Fixed width with only a minimum height keeps both halves the same width, while letting
        // them grow if the text needs more room.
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
        // Thin separator between the two tap targets; it is shorter than the 36dp minimum height,
        // so it does not reach the top and bottom edges.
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
            // The label takes the active or dimmed base colour and then has its alpha replaced
            // with 0.65, so it always draws fainter than the mode text below it.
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
