/*
 * Draws one horizontal row of level-meter groups for a five- or six-channel surround signal. The
 * row can follow either of two channel orderings, chosen by the track arrangement setting.
 * Surround5MeterBank reads the shared AppSettings and the meter list from MeterState, works out
 * the phase-area height, row spacing and LFE flag, and hands them to smpteBars or ituBars. Both
 * helpers read the meter list at fixed positions, and positions 4 and 5 are always read. So the
 * list must hold at least six entries even when the LFE meter is hidden.
 */
package com.bravirix.meter

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Fixed sizes shared by both orderings; the negative spacings are passed into the group drawers as
 * in-group spacing.
 */
private val meterWidth = 105.dp
private val pairSpacing = (-15).dp
private val lcrSpacing = (-16).dp
private val smallGap = 9.dp
private val barGap = 10.dp

@Composable
private fun gap(width: Dp) {
    // Negative widths are clamped so the Spacer never gets one; for example, -15.dp becomes 0.dp.
    Spacer(Modifier.width(maxOf(width, 0.dp)))
}

@Composable
fun Surround5MeterBank(modifier: Modifier = Modifier, helpScreens: MeterScaleAnchors? = null) {
    val settings = AppSettings.getInstance()
    val meters = MeterState.meters
    // The layout flags come straight from AppSettings rather than from the settings instance
    // fetched above.
    val smpte = AppSettings.trackArrangement == LoudnessStandard.SMPTE
    val hasLfe = AppSettings.surroundFormat == MeterLayout.F51

    // Groups get 54 dp when the phase meters are shown and 15 dp when they are not.
    val phaseHeight = if (settings.isPhaseMeterEnabled()) 54.dp else 15.dp
    // Negative spacing pulls neighbouring groups closer: by 10 dp in the SMPTE order and by 15 dp
    // otherwise.
    val spacing = if (smpte) (-10).dp else (-15).dp

    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(spacing, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.Top
    ) {
        if (smpte) {
            smpteBars(meters, settings, hasLfe, phaseHeight, helpScreens)
        } else {
            ituBars(meters, settings, hasLfe, phaseHeight, helpScreens)
        }
    }
}

/**
 * Left to right this draws pair 0/1, then channel 2 alone, then channel 3 only when LFE is
 * present, then pair 4/5. Fixed gaps of 10 dp and 9 dp separate the groups.
 */
@Composable
internal fun smpteBars(
    list: List<ChannelInfo>,
    settings: AppSettings,
    hasLfe: Boolean,
    phaseHeight: Dp,
    helpScreens: MeterScaleAnchors? = null
) {
    drawLargePairGroup(
        list[0], list[1],
        settings.getLabelFor(0), settings.getLabelFor(1),
        meterWidth, pairSpacing, phaseHeight, "Phase",
        settings.isPhaseMeterEnabled(), 0, 1, helpScreens
    )
    gap(barGap)
    drawAtmosMonoGroup(list[2], settings.getLabelFor(2), meterWidth, phaseHeight, settings.isPhaseMeterEnabled(), 2, helpScreens)
    if (hasLfe) {
        gap(smallGap)
        drawAtmosMonoGroup(list[3], settings.getLabelFor(3), meterWidth, phaseHeight, settings.isPhaseMeterEnabled(), 3, helpScreens)
    }
    gap(barGap)
    drawLargePairGroup(
        list[4], list[5],
        settings.getLabelFor(4), settings.getLabelFor(5),
        meterWidth, pairSpacing, phaseHeight, "Phase",
        settings.isPhaseMeterEnabled(), 4, 5, helpScreens
    )
}

/**
 * Unlike smpteBars, no explicit gaps are inserted, so only the row's spacedBy spacing separates
 * the groups. The LFE meter, channel 3, comes last when present.
 */
@Composable
internal fun ituBars(
    list: List<ChannelInfo>,
    settings: AppSettings,
    hasLfe: Boolean,
    phaseHeight: Dp,
    helpScreens: MeterScaleAnchors? = null
) {
    // Meters, labels and indices are all passed in the order 0, 2, 1, which places channel 2
    // between channels 0 and 1.
    drawLargeLCRGroup(
        list[0], list[2], list[1],
        settings.getLabelFor(0), settings.getLabelFor(2), settings.getLabelFor(1),
        meterWidth, lcrSpacing, phaseHeight, "L-R Phase",
        settings.isPhaseMeterEnabled(), 0, 2, 1, helpScreens
    )
    drawLargePairGroup(
        list[4], list[5],
        settings.getLabelFor(4), settings.getLabelFor(5),
        meterWidth, pairSpacing, phaseHeight, "Phase",
        settings.isPhaseMeterEnabled(), 4, 5, helpScreens
    )
    if (hasLfe) {
        drawAtmosMonoGroup(list[3], settings.getLabelFor(3), meterWidth, phaseHeight, settings.isPhaseMeterEnabled(), 3, helpScreens)
    }
}
