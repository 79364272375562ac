/*
 * Draws a compact meter bank in two rows, with each row made of groups of up to two level bars
 * taken from MeterState.meters. channelsFor picks the channel index pairs for each row from the
 * current AppSettings.atmosFormat. AtmosMiniMeterBank centres each row using totalWidth, which
 * must use the same gapForCount spacing the row is drawn with. miniRowView places the groups, and
 * miniGroupView draws the bars and an optional label strip for each group. The meter list and
 * settings are read at composition, and any index at or past meters.size is skipped rather than
 * drawn.
 */
package com.bravirix.meter

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun AtmosMiniMeterBank(
    modifier: Modifier = Modifier,
    style: MeterScaleAnchors? = null
) {
    val settings = AppSettings.getInstance()
    val atmosMode = AppSettings.atmosFormat
    val topMeters = channelsFor(row = 0, atmosMode)
    val bottomMeters = channelsFor(row = 1, atmosMode)

    BoxWithConstraints(
        modifier = modifier.fillMaxWidth().offset(y = (-5).dp)
    ) {
        // Read here: inside the Column the box's constraints are out of reach
        val boxWidth = maxWidth
        // Each of the two rows gets half the box height.
        val boxHeight = maxHeight
        Column {
            for (rowMeters in listOf(topMeters, bottomMeters)) {
                // Worked example: three groups with 25dp gaps take 3*128 + 2*25 = 434dp, so in a
                // 500dp box the start is 33dp. When a row is wider than the box, coerceAtLeast
                // keeps the start at 0.
                miniRowView(
                    channels = rowMeters,
                    start = ((boxWidth - totalWidth(rowMeters)) / 2).coerceAtLeast(0.dp),
                    spacing = gapForCount(rowMeters.size),
                    height = boxHeight / 2,
                    labelHeight = totalHeight,
                    style = style
                )
            }
        }
    }
}

@Composable
internal fun miniRowView(
    channels: List<MeterChannel>,
    start: Dp,
    spacing: Dp,
    height: Dp,
    labelHeight: Dp,
    style: MeterScaleAnchors?
) {
    // spacedBy receives no negative spacing. A negative value is applied as a per-index offset
    // instead.
    Row(
        modifier = Modifier.height(height).padding(start = start),
        horizontalArrangement = Arrangement.spacedBy(if (spacing >= 0.dp) spacing else 0.dp)
    ) {
        channels.forEachIndexed { i, ch ->
            miniGroupView(
                channel = ch,
                height = height,
                labelHeight = labelHeight,
                // A negative spacing overlaps the groups by shifting each one further left
                barOffset = if (spacing < 0.dp) spacing * i else 0.dp,
                style = style
            )
        }
    }
}

@Composable
private fun miniGroupView(
    channel: MeterChannel,
    height: Dp,
    labelHeight: Dp,
    barOffset: Dp,
    style: MeterScaleAnchors?
) {
    val meters = MeterState.meters
    // The group that starts at index 2 is the one whose second bar depends on hasLfe. Its label
    // area is handled differently below.
    val isPhaseIdx = channel.firstIndex == 2
    // When the second bar is hidden, outside F702 mode, the bar row widens by 35dp and the first
    // bar is padded by the same amount.
    val extraGap = if (!channel.showSecond && AppSettings.atmosFormat != AtmosRenderMode.F702) 35.dp else 0.dp

    Column(
        modifier = Modifier
            .height(height)
            .width(rowWidth)
            .offset(x = barOffset)
            .meterScaleAnchor(channel.firstIndex, style),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // This guard lets a group render with fewer bars when the meter list is shorter than the
        // channel layout expects.
        val hasFirst = channel.firstIndex < meters.size
        Row(
            modifier = Modifier.weight(1.0F).width(rowWidth + extraGap)
        ) {
            if (hasFirst) {
                drawMeterBarMini(
                    meters[channel.firstIndex],
                    AppSettings.getChannelLabel(channel.firstIndex),
                    Modifier.width(barWidth).fillMaxHeight().padding(start = extraGap)
                )
            }

            if (channel.secondIndex < meters.size) {
                // A hidden second bar still keeps its slot in the row
                drawMeterBarMini(
                    meters[channel.secondIndex],
                    AppSettings.getChannelLabel(channel.secondIndex),
                    Modifier.width(barWidth)
                        .fillMaxHeight()
                        .offset(x = if (hasFirst) -noOffset else 0.dp)
                        .alpha(if (channel.showSecond) 1.0F else 0.0F)
                )
            }
        }

        if (AppSettings.showLabels && channel.firstIndex < meters.size) {
            // Non-phase groups get a phase section. The index-2 group gets an invisible text of
            // the same height, which keeps its bars aligned with the other groups in the row.
            if (!isPhaseIdx) {
                Box(
                    modifier = Modifier.width(rowWidth).height(labelHeight).offset(y = (-8).dp),
                    contentAlignment = Alignment.TopCenter
                ) {
                    // Example: rowWidth 128dp minus 8dp is 120dp, so the width is capped at 100dp.
                    val w = minOf(100.0F, (rowWidth - 8.dp).value)
                    drawPhaseSectionMini(meters[channel.firstIndex], w.dp, labelGap, "Phase")
                }
            } else {
                Box(
                    modifier = Modifier.width(barWidth).height(labelHeight)
                ) {
                    Text(
                        text = "Phase",
                        modifier = Modifier.padding(bottom = 1.dp),
                        color = Color.Transparent,
                        fontSize = (AppSettings.textSize - 8.0).sp
                    )
                }
            }
        }
    }
}

private val barWidth: Dp
    get() = 64.dp

/**
 * Subtracted from rowWidth and used as the overlap of the second bar, so the two values stay
 * consistent.
 */
private val noOffset: Dp
    get() = 0.dp

private val wideSpacing: Dp
    get() = 25.dp

private val narrowSpacing: Dp
    get() = 2.dp

/**
 * Example: four groups use 2dp gaps, giving 4*128 + 3*2 = 518dp. The gap count is one less than
 * the group count.
 */
fun totalWidth(channels: List<MeterChannel>): Dp {
    val gap = gapForCount(channels.size)
    return rowWidth * channels.size + gap * (channels.size - 1)
}

/**
 * With barWidth 64dp and noOffset 0dp, each group is 128dp, room for two bars side by side.
 */
private val rowWidth: Dp
    get() = (barWidth * 2) - noOffset;

/**
 * Rows with more than three groups use 2dp gaps, so four 128dp groups still fit. Smaller rows use
 * 25dp.
 */
internal fun gapForCount(n: Int): Dp = if (n > 3) narrowSpacing else wideSpacing

private val labelGap: Dp
    get() = 10.dp

private val labelSize: Dp
    get() = 14.dp

/**
 * Adds up to 14 + 4 + 10 + 4 = 32dp. It is passed as the label height of every group.
 */
val totalHeight: Dp
    get() = labelSize + 4.dp + labelGap + 4.dp

/**
 * Returns the groups for row 0 (top) or row 1 (bottom). Only the group starting at index 2 hides
 * its second bar, and only when the mode has no LFE. Any other row, or a mode not matched below,
 * gives an empty list.
 */
internal fun channelsFor(row: Int, mode: AtmosRenderMode): List<MeterChannel> {
    val hasLfe = mode.hasLfe

    // These modes give two groups on top and three below.
    if (mode == AtmosRenderMode.F702 || mode == AtmosRenderMode.F712) {
        if (row == 0) return listOf(
            MeterChannel(0, 1, true),
            MeterChannel(2, 3, hasLfe)
        )
        if (row == 1) return listOf(
            MeterChannel(4, 5, true),
            MeterChannel(6, 7, true),
            MeterChannel(10, 11, true)
        )
    }
    // These modes give three groups in each row.
    if (mode == AtmosRenderMode.F704 || mode == AtmosRenderMode.F714) {
        if (row == 0) return listOf(
            MeterChannel(0, 1, true),
            MeterChannel(2, 3, hasLfe),
            MeterChannel(4, 5, true)
        )
        if (row == 1) return listOf(
            MeterChannel(6, 7, true),
            MeterChannel(10, 11, true),
            MeterChannel(14, 15, true)
        )
    }
    // These modes give three groups on top and four below, so the bottom row uses the narrow gap.
    if (mode == AtmosRenderMode.F904 || mode == AtmosRenderMode.F914) {
        if (row == 0) return listOf(
            MeterChannel(0, 1, true),
            MeterChannel(2, 3, hasLfe),
            MeterChannel(8, 9, true)
        )
        if (row == 1) return listOf(
            MeterChannel(4, 5, true),
            MeterChannel(6, 7, true),
            MeterChannel(10, 11, true),
            MeterChannel(14, 15, true)
        )
    }
    // These modes give four groups in each row, so both rows use the narrow gap.
    if (mode == AtmosRenderMode.F906 || mode == AtmosRenderMode.F916) {
        if (row == 0) return listOf(
            MeterChannel(0, 1, true),
            MeterChannel(2, 3, hasLfe),
            MeterChannel(8, 9, true),
            MeterChannel(4, 5, true)
        )
        if (row == 1) return listOf(
            MeterChannel(6, 7, true),
            MeterChannel(10, 11, true),
            MeterChannel(12, 13, true),
            MeterChannel(14, 15, true)
        )
    }

    // An empty list makes the row draw no groups.
    return emptyList()
}

/**
 * One group of the Atmos banks: the bars of channels [firstIndex] and [secondIndex], the second
 * hidden unless [showSecond].
 */
data class MeterChannel(val firstIndex: Int, val secondIndex: Int, val showSecond: Boolean)
