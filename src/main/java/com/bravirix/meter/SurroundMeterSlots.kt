package com.bravirix.meter

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Hosts a group's phase content below its bars in a centred box, taking the group width and the
 * height the caller passes.
 */
@Composable
private fun drawPhaseSlot(
        widthDp: Dp,
        phaseHeightDp: Dp,
        phaseStrip: @Composable () -> Unit
) {
    // The box is 7 dp shorter than phaseHeightDp and drawn 7 dp higher; offset moves only the
    // drawing, not the measured size. With heightDp 40 the box is 33 dp tall and drawn from 7 dp
    // above its slot, overlapping the bars' lower edge.
    Box(
            modifier = Modifier.width(widthDp).height(phaseHeightDp - 7.dp).offset(y = (-7).dp),
            contentAlignment = Alignment.Center
    ) { phaseStrip() }
}

@Composable
fun drawLargePairGroup(
        leftChannel: ChannelInfo,
        rightChannel: ChannelInfo,
        labelLeft: String,
        labelRight: String,
        meterWidthDp: Dp,
        gapDp: Dp,
        heightDp: Dp,
        phaseMeterType: String,
        phaseEnabled: Boolean,
        indexL: Int = -1,
        indexR: Int = -1,
        helpScreen: MeterScaleAnchors? = null
) {
    // Two bars plus the one gap that spacedBy puts between them, so the Row fits exactly: 20 dp
    // bars with a 4 dp gap give 44 dp.
    val groupWidth = meterWidthDp * 2f + gapDp
    // fillMaxHeight takes the parent's height, and the Row below splits it with the phase slot.
    // For a 300 dp column with phase on and heightDp 40, 2 dp of padding and a 33 dp slot leave
    // 265 dp for the bars.
    Column(modifier = Modifier.width(groupWidth).fillMaxHeight().padding(bottom = pairGap(phaseEnabled))) {
        // weight(1f) makes the Row take the height left after the unweighted phase slot is
        // measured.
        Row(modifier = Modifier.weight(1f), horizontalArrangement = Arrangement.spacedBy(gapDp)) {
            // The left bar takes indexL and the right bar takes indexR. Each
            // bar gets its own scale-label setting.
            drawMeterBar(
                    leftChannel,
                    labelLeft,
                    applyScaleLabels(Modifier.width(meterWidthDp), indexL, helpScreen)
            )
            drawMeterBar(
                    rightChannel,
                    labelRight,
                    applyScaleLabels(Modifier.width(meterWidthDp), indexR, helpScreen)
            )
        }
        // When phase is off the slot is not composed, so the bars get the full height less the 6
        // dp padding from pairGap.
        if (phaseEnabled) {
            drawPhaseSlot(groupWidth, heightDp) {
                // The content builder gets only leftChannel with the group width and meter type,
                // and returns a composable that is invoked at once.
                largePairGroupContent(leftChannel, groupWidth, phaseMeterType)()
            }
        }
    }
}

@Composable
fun drawLargeLCRGroup(
        left: ChannelInfo,
        center: ChannelInfo,
        right: ChannelInfo,
        labelL: String,
        labelC: String,
        labelR: String,
        meterWidthDp: Dp,
        gapDp: Dp,
        heightDp: Dp,
        phaseMeterType: String,
        phaseEnabled: Boolean,
        indexL: Int = -1,
        indexC: Int = -1,
        indexR: Int = -1,
        helpScreen: MeterScaleAnchors? = null
) {
    // Three bars and two gaps: 20 dp bars with a 4 dp gap give 68 dp.
    val groupWidth = meterWidthDp * 3f + gapDp * 2f
    Column(modifier = Modifier.width(groupWidth).fillMaxHeight().padding(bottom = pairGap(phaseEnabled))) {
        Row(modifier = Modifier.weight(1f), horizontalArrangement = Arrangement.spacedBy(gapDp)) {
            drawMeterBar(
                    left,
                    labelL,
                    applyScaleLabels(Modifier.width(meterWidthDp), indexL, helpScreen)
            )
            drawMeterBar(
                    center,
                    labelC,
                    applyScaleLabels(Modifier.width(meterWidthDp), indexC, helpScreen)
            )
            // The third bar takes its own anchor index, indexR.
            drawMeterBar(
                    right,
                    labelR,
                    applyScaleLabels(Modifier.width(meterWidthDp), indexR, helpScreen)
            )
        }
        if (phaseEnabled) {
            drawPhaseSlot(groupWidth, heightDp) {
                // As in the pair group, the phase content is built from the left channel only.
                largeLcrGroupContent(left, groupWidth, phaseMeterType)()
            }
        }
    }
}

@Composable
fun drawLargeMonoGroup(
        channel: ChannelInfo,
        label: String,
        meterWidthDp: Dp,
        heightDp: Dp,
        phaseEnabled: Boolean,
        channelIndex: Int = -1,
        helpScreen: MeterScaleAnchors? = null,
        modifier: Modifier = Modifier
) {
    // Unlike the other large groups, this one starts from the caller's modifier, so the caller can
    // add layout rules before the width and height are set.
    Column(modifier = modifier.width(meterWidthDp).fillMaxHeight().padding(bottom = pairGap(phaseEnabled))) {
        Row(modifier = Modifier.weight(1f)) {
            drawMeterBar(
                    channel,
                    label,
                    applyScaleLabels(Modifier.width(meterWidthDp), channelIndex, helpScreen)
            )
        }
        if (phaseEnabled) {
            drawPhaseSlot(meterWidthDp, heightDp) {
                // A mono group shows no phase reading. The transparent proxy fills the slot, so
                // its bar keeps the same height as groups that do show phase.
                drawPhaseProxy(meterWidthDp, null)
            }
        }
    }
}

@Composable
fun drawAtmosPairGroup(
        left: ChannelInfo,
        right: ChannelInfo,
        labelLeft: String,
        labelRight: String,
        meterWidthDp: Dp,
        gapDp: Dp,
        heightDp: Dp,
        phaseMeterType: String,
        phaseEnabled: Boolean,
        indexL: Int = -1,
        indexR: Int = -1,
        helpScreen: MeterScaleAnchors? = null
) {
    // The settings instance is fetched once per composition and handed to the phase content rather
    // than looked up inside it.
    val settings = AppSettings.getInstance()
    val groupWidth = meterWidthDp * 2f + gapDp
    Column(modifier = Modifier.width(groupWidth).fillMaxHeight().padding(bottom = pairGap(phaseEnabled))) {
        Row(modifier = Modifier.weight(1f), horizontalArrangement = Arrangement.spacedBy(gapDp)) {
            drawMeterBar(
                    left,
                    labelLeft,
                    applyScaleLabels(Modifier.width(meterWidthDp), indexL, helpScreen)
            )
            drawMeterBar(
                    right,
                    labelRight,
                    applyScaleLabels(Modifier.width(meterWidthDp), indexR, helpScreen)
            )
        }
        if (phaseEnabled) {
            drawPhaseSlot(groupWidth, heightDp) {
                atmosPairGroupContent(left, groupWidth, phaseMeterType, settings)()
            }
        }
    }
}

@Composable
fun drawAtmosMonoGroup(
        channel: ChannelInfo,
        label: String,
        meterWidthDp: Dp,
        heightDp: Dp,
        phaseEnabled: Boolean,
        channelIndex: Int = -1,
        helpScreen: MeterScaleAnchors? = null
) {
    val settings = AppSettings.getInstance()
    // Same layout as the large mono group, but it ignores any caller modifier and puts real Atmos
    // content in the phase slot.
    Column(modifier = Modifier.width(meterWidthDp).fillMaxHeight().padding(bottom = pairGap(phaseEnabled))) {
        Row(modifier = Modifier.weight(1f)) {
            drawMeterBar(
                    channel,
                    label,
                    applyScaleLabels(Modifier.width(meterWidthDp), channelIndex, helpScreen)
            )
        }
        if (phaseEnabled) {
            drawPhaseSlot(meterWidthDp, heightDp) {
                AtmosMonoGroupContent(meterWidthDp, settings)()
            }
        }
    }
}

@Composable
fun drawMiniPairGroup(
        leftChannel: ChannelInfo,
        rightChannel: ChannelInfo,
        labelLeft: String,
        labelRight: String,
        meterWidthDp: Dp,
        gapDp: Dp,
        // not used by the mini layout
        heightDp: Dp,
        groupHeightDp: Dp,
        phaseEnabled: Boolean,
        modifier: Modifier = Modifier,
        indexL: Int = -1,
        indexR: Int = -1,
        helpScreen: MeterScaleAnchors? = null
) {
    val groupWidth = meterWidthDp * 2f + gapDp
    // A fixed groupHeightDp replaces fillMaxHeight, and the bottom padding stays 2 dp whether or
    // not phase is shown.
    Column(modifier = modifier.width(groupWidth).height(groupHeightDp).padding(bottom = 2.dp)) {
        Row(modifier = Modifier.weight(1f), horizontalArrangement = Arrangement.spacedBy(gapDp)) {
            // The mini bars also fill the Row's height, since the Row alone has the weight.
            drawMeterBarMini(
                    leftChannel,
                    labelLeft,
                    applyScaleLabels(Modifier.width(meterWidthDp).fillMaxHeight(), indexL, helpScreen)
            )
            drawMeterBarMini(
                    rightChannel,
                    labelRight,
                    applyScaleLabels(Modifier.width(meterWidthDp).fillMaxHeight(), indexR, helpScreen)
            )
        }

        if (phaseEnabled) {
            // This Box has no weight, so its measured height (label, 2 dp, and the bar with 2 dp
            // above and 8 dp below) comes off the Row. The 8 dp upward offset pulls the section
            // toward the bars without changing that measured height.
            Box(modifier = Modifier.align(Alignment.CenterHorizontally).offset(y = -8.dp)) {
                drawPhaseSectionMini(
                        leftChannel,
                        groupWidth - 35.dp,
                        15.dp,
                        "Phase"
                )
            }
        }
    }
}

// Invisible stand-in that takes the same space as a phase label and bar
@Composable
internal fun drawPhaseProxy(barWidth: Dp, fontSize: TextUnit?) {
    Column {
        Text(
                text = "Phase",
                modifier = Modifier.align(Alignment.CenterHorizontally).padding(bottom = 2.dp),
                color = Color.Transparent,
                fontSize = fontSize ?: TextUnit.Unspecified
        )
        // A fixed 18 dp bar height, where PhaseMeter takes its bar height from the caller.
        drawPhaseBarPlaceholder(Modifier.padding(top = 2.dp, bottom = 8.dp).width(barWidth).height(18.dp))
    }
}

/**
 * Bottom padding under a group: 2 dp when a phase section sits there, 6 dp when the bars reach the
 * bottom.
 */
fun pairGap(phaseEnabled: Boolean): Dp = if (phaseEnabled) 2.dp else 6.dp

// Registers the bar as scale-label anchor [index] of [anchors]
fun applyScaleLabels(modifier: Modifier, index: Int, anchors: MeterScaleAnchors?): Modifier =
    modifier.meterScaleAnchor(index, anchors)

// Takes the space of a phase bar and draws nothing
@Composable
private fun drawPhaseBarPlaceholder(modifier: Modifier) {
    Spacer(modifier)
}

/**
 * The phase reading of [meter] under its [label]: a bar [width] wide and [height] high, laid out like
 * drawPhaseProxy's stand-in.
 */
@Composable
fun PhaseMeter(meter: ChannelInfo, width: Dp, height: Dp, label: String, fontSize: TextUnit = TextUnit.Unspecified) {
    // The label is white and the bar's phase value is the channel's position field.
    Column {
        Text(
                text = label,
                modifier = Modifier.align(Alignment.CenterHorizontally).padding(bottom = 2.dp),
                color = Color.White,
                fontSize = fontSize
        )
        PhaseBar(meter.position, Modifier.padding(top = 2.dp, bottom = 8.dp).width(width).height(height))
    }
}

// The phase section of the mini meters, with text 8 sp under the configured size
@Composable
fun drawPhaseSectionMini(meter: ChannelInfo, width: Dp, height: Dp, label: String) {
    // With a configured text size of 20 the label is drawn at 12 sp.
    PhaseMeter(meter, width, height, label, (AppSettings.textSize - 8.0).sp)
}

/**
 * Phase 0 (in phase) puts the marker at the right end and 255 (180 degrees) at the left end; the
 * marker is green up to 90 degrees and red beyond.
 */
@Composable
fun PhaseBar(phase: Int, modifier: Modifier = Modifier) {
    Canvas(modifier) {
        // A corner radius of half the height rounds the track's ends into a pill shape.
        drawRoundRect(Color.DarkGray, cornerRadius = CornerRadius(size.height / 2f))
        // The faint centre line marks the boundary between green and red, near phase 128.
        drawLine(Color.White.copy(alpha = 0.4f), Offset(size.width / 2f, 0f), Offset(size.width / 2f, size.height))
        val markerWidth = 6.dp.toPx()
        // The marker travels over width minus its own width, so it stays inside the track. With a
        // 100 px track and a 6 px marker, phase 0 puts it at 94, 255 at 0, and 128 at about 46.8.
        val x = (1f - phase / 255f) * (size.width - markerWidth)
        // Phase 128 is already red, because the test is strictly less than 128.
        drawRect(if (phase < 128) Color.Green else Color.Red, Offset(x, 0f), Size(markerWidth, size.height))
    }
}
