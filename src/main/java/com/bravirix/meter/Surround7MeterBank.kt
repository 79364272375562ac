/*
 * Lays out a row of meters for channels 0 to 7: channels 0 to 2 as large meters, channel 3 as an
 * optional large mono meter, and channels 4 to 7 as two stacked mini pairs. Surround7MeterBank
 * reads the shared AppSettings and MeterState, then passes the meter list to smpteBars or ituBars,
 * which differ in how the large meters are grouped and where channel 3 lands. Both finish with
 * miniZone. Every helper indexes the list directly, so it must hold at least eight entries or an
 * index exception is thrown.
 */
package com.bravirix.meter

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.layout
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

private val meterWidth = 105.dp
private val pairSpacing: Dp = (-14).dp
private val lcrSpacing: Dp = (-16).dp
private val zoneGap = 20.dp
private val miniZoneWidth = 95.dp
private val miniZoneGap: Dp = (-18).dp
/**
 * Works out to 95 * 2 - 18 - 22 = 150dp, the width miniZone gives insetLayout, which then trims
 * 7dp from each side, leaving 136dp.
 */
private val miniZoneOffset = miniZoneWidth * 2 + miniZoneGap - 22.dp

@Composable
private fun gap(width: Dp) {
    // Clamped so that a negative computed gap gives no space rather than a negative width.
    Spacer(Modifier.width(maxOf(width, 0.dp)))
}

// Lays the content out in a box of the given width, grown (or shrunk, if negative) by the inset on every side
private fun Modifier.insetLayout(width: Dp, inset: Dp): Modifier =
    layout { measurable, constraints ->
        val placeable = measurable.measure(constraints)
        val insetPx = inset.roundToPx()
        // The width ignores the measured content: with width 150dp and inset -7dp the box is 136dp
        // wide, and wider content is centred and overhangs both sides.
        val layoutWidth = width.roundToPx() + 2 * insetPx
        layout(layoutWidth, maxOf(placeable.height + 2 * insetPx, 0)) {
            // With a negative inset the content is drawn that far above the box's top, while the
            // reported height is cut by twice the inset.
            placeable.placeRelative(x = (layoutWidth - placeable.width) / 2, y = insetPx)
        }
    }

@Composable
fun Surround7MeterBank(modifier: Modifier = Modifier, help: MeterScaleAnchors? = null) {
    val settings = AppSettings.getInstance()
    val meterState = MeterState.meters
    // Only SMPTE track order selects smpteBars; any other arrangement uses ituBars.
    val smpteLayout = settings.trackArrangement == LoudnessStandard.SMPTE
    // Only MeterLayout.F71 draws a meter for channel 3; other formats skip it and widen the gaps
    // instead.
    val hasLfe = settings.surroundFormat == MeterLayout.F71

    // Zero height in the small mode leaves the bar groups to size themselves; the same value is
    // passed as both phase height and mini phase height.
    val phaseHeight = if (settings.showPhaseMeter) 54.dp else 0.dp
    // Passed on as levelOffset, which is 42dp with the phase meter and 8dp without; miniZone
    // subtracts it from its height before sizing the mini pairs.
    val extraGap = (if (settings.showPhaseMeter) 34.dp else 0.dp) + 8.dp

    Box(modifier = modifier.fillMaxWidth()) {
        // The Row places the chosen helper's groups, gaps and mini zone from left to right.
        Row {
            if (smpteLayout) {
                smpteBars(meterState, settings, hasLfe, phaseHeight, phaseHeight, extraGap, help)
            } else {
                ituBars(meterState, settings, hasLfe, phaseHeight, phaseHeight, extraGap, help)
            }
        }
    }
}

@Composable
internal fun smpteBars(
    meters: List<ChannelInfo>,
    settings: AppSettings,
    hasLfe: Boolean,
    phaseHeight: Dp,
    miniPhaseHeight: Dp,
    levelOffset: Dp,
    helpScreen: MeterScaleAnchors? = null,
) {
    // Multiplies zoneGap, so the gap before the mini zone is 20dp with the channel 3 meter and
    // 60dp without it.
    val lfeCount = if (hasLfe) 1 else 3
    drawLargePairGroup(
        meters[0],
        meters[1],
        settings.getChannelLabel(0),
        settings.getChannelLabel(1),
        meterWidthDp = meterWidth,
        gapDp = pairSpacing,
        heightDp = phaseHeight,
        phaseMeterType = "Phase",
        phaseEnabled = settings.showPhaseMeter,
        indexL = 0,
        indexR = 1,
        helpScreen = helpScreen,
    )
    drawLargeMonoGroup(
        meters[2],
        settings.getChannelLabel(2),
        meterWidthDp = meterWidth,
        heightDp = phaseHeight,
        phaseEnabled = settings.showPhaseMeter,
        channelIndex = 2,
        helpScreen = helpScreen,
        modifier = Modifier.layout { measurable, constraints ->
            val placeable = measurable.measure(constraints)
            // The negative padding makes the reported width 28dp (14dp per side) smaller than the
            // measured meter, clamped at zero. The centred meter therefore draws into its
            // neighbours' space.
            val padding = (-14).dp.roundToPx()
            val width = maxOf(placeable.width + 2 * padding, 0)
            layout(width, placeable.height) {
                placeable.placeRelative(x = (width - placeable.width) / 2, y = 0)
            }
        })
    if (hasLfe) {
        drawLargeMonoGroup(
            meters[3],
            settings.getChannelLabel(3),
            meterWidthDp = meterWidth,
            heightDp = phaseHeight,
            phaseEnabled = settings.showPhaseMeter,
            channelIndex = 3,
            helpScreen = helpScreen,
        )
    }
    gap(zoneGap * lfeCount)
    miniZone(meters, settings, miniPhaseHeight, levelOffset, helpScreen)
}

@Composable
internal fun ituBars(
    meters: List<ChannelInfo>,
    settings: AppSettings,
    hasLfe: Boolean,
    phaseHeight: Dp,
    miniPhaseHeight: Dp,
    levelOffset: Dp,
    helpScreen: MeterScaleAnchors? = null,
) {
    // With channel 3 the centre gap is 20 - 15 = 5dp and appears on both sides of the mini zone.
    // Without it the gap is 20 + 25 = 45dp and appears only before the mini zone.
    val lfeAdjust = if (hasLfe) 15.dp else (-25).dp
    val centerGap = maxOf(zoneGap - lfeAdjust, 0.dp)
    // Meters are passed in L, C, R order, so list entries 0, 2 and 1 are drawn left to right, each
    // with its matching label and index.
    drawLargeLCRGroup(
        meters[0],
        meters[2],
        meters[1],
        settings.getChannelLabel(0),
        settings.getChannelLabel(2),
        settings.getChannelLabel(1),
        meterWidthDp = meterWidth,
        gapDp = lcrSpacing,
        heightDp = phaseHeight,
        phaseMeterType = "L-R Phase",
        phaseEnabled = settings.showPhaseMeter,
        indexL = 0,
        indexC = 2,
        indexR = 1,
        helpScreen = helpScreen,
    )
    gap(centerGap)
    miniZone(meters, settings, miniPhaseHeight, levelOffset, helpScreen)
    // Here channel 3 sits at the far right after the mini zone, whereas smpteBars places it right
    // after the centre meter.
    if (hasLfe) {
        gap(centerGap)
        drawLargeMonoGroup(
            meters[3],
            settings.getChannelLabel(3),
            meterWidthDp = meterWidth,
            heightDp = phaseHeight,
            phaseEnabled = settings.showPhaseMeter,
            channelIndex = 3,
            helpScreen = helpScreen,
        )
    }
}

@Composable
private fun miniZone(
    meters: List<ChannelInfo>,
    settings: AppSettings,
    phaseHeight: Dp,
    levelOffset: Dp,
    helpScreen: MeterScaleAnchors? = null,
) {
    // BoxWithConstraints supplies maxHeight, so each mini pair can be given an explicit height.
    BoxWithConstraints {
        // The two mini pairs share the height above levelOffset, less the top padding and their gap
        val groupHeight = (maxHeight - levelOffset - 12.dp) / 2
        // For example, maxHeight 300dp with levelOffset 42dp gives (300 - 42 - 12) / 2 = 123dp per
        // pair; the 12dp is the 8dp top padding plus the 4dp spacing.
        Column(
            modifier = Modifier
                .insetLayout(miniZoneOffset, (-7).dp)
                .padding(top = 8.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // The upper pair shows channels 4 and 5 and the lower pair shows channels 6 and 7.
            // Both use the same group height and phase settings.
            drawMiniPairGroup(
                meters[4],
                meters[5],
                settings.getChannelLabel(4),
                settings.getChannelLabel(5),
                meterWidthDp = miniZoneWidth,
                gapDp = miniZoneGap,
                heightDp = phaseHeight,
                groupHeightDp = groupHeight,
                phaseEnabled = settings.showPhaseMeter,
                indexL = 4,
                indexR = 5,
                helpScreen = helpScreen,
            )
            drawMiniPairGroup(
                meters[6],
                meters[7],
                settings.getChannelLabel(6),
                settings.getChannelLabel(7),
                meterWidthDp = miniZoneWidth,
                gapDp = miniZoneGap,
                heightDp = phaseHeight,
                groupHeightDp = groupHeight,
                phaseEnabled = settings.showPhaseMeter,
                indexL = 6,
                indexR = 7,
                helpScreen = helpScreen,
            )
        }
    }
}
