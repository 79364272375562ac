package com.bravirix.meter

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Composable body that lays out a row of meters for the given channel layout. It picks the compact
 * or regular variant for each layout.
 */
internal class ClassicSurroundMeterBankContent(
    private val format: ChannelLayout,
    private val compact: Boolean,
    private val meters: SnapshotStateList<ChannelInfo>,
    private val settings: AppSettings,
    private val standard: LoudnessStandard,
    private val spacing: Float,
    private val atmosState: AtmosRenderMode,
) {
    @Composable
    operator fun invoke(anchors: MeterScaleAnchors) {
        // Row holding the meters for the current channel layout
        Row(Modifier.fillMaxSize(), Arrangement.Center, Alignment.Top) {
            when (format) {
                ChannelLayout.Surround -> {
                    if (compact) {
                        SurroundMetersCompact(meters, settings, standard, spacing, anchors)
                    } else {
                        SurroundMeters(meters, settings, standard, spacing, anchors)
                    }
                }
                ChannelLayout.Surround7 -> {
                    if (compact) {
                        Surround7MetersCompact(meters, settings, standard, spacing, anchors)
                    } else {
                        Surround7Meters(meters, settings, standard, spacing, anchors)
                    }
                }
                // The Atmos layouts take the Atmos render mode instead of the colour threshold
                // style, and they have no compact variant.
                ChannelLayout.Atmos -> {
                    AtmosMeters(meters, settings, atmosState, spacing, anchors)
                }
                ChannelLayout.Atmos9 -> {
                    Atmos9Meters(meters, settings, atmosState, spacing, anchors)
                }
                else -> {
                }
            }
        }
    }
}

/**
 * The CLASSIC surround and Atmos layouts of MeterView: the bank of bar meters of the current channel
 * layout, full width. Windows under 1000 dp wide take the compact banks.
 */
@Composable
fun ClassicSurroundView(modifier: Modifier = Modifier) {
    val settings = AppSettings.getInstance()
    BoxWithConstraints(modifier) {
        val compact = maxWidth < 1000.dp
        MeterPanel(Modifier.fillMaxSize()) {
            ClassicSurroundMeterBankContent(
                settings.getChannelLayout(), compact, MeterState.meters, settings, settings.trackArrangement,
                if (compact) 0f else 20f, settings.atmosFormat
            )(this)
        }
    }
}

// The 5.1 bank in the ITU or SMPTE order, with the LFE only in 5.1
@Composable
fun SurroundMeters(meters: List<*>, settings: AppSettings, standard: LoudnessStandard, spacing: Float, anchors: MeterScaleAnchors) {
    val channels = meters.filterIsInstance<ChannelInfo>()
    val hasLfe = settings.surroundFormat == MeterLayout.F51
    val phaseHeight = if (settings.showPhaseMeter) 54.dp else 15.dp
    Row(Modifier.fillMaxHeight(), Arrangement.spacedBy(spacing.dp)) {
        if (standard == LoudnessStandard.SMPTE) {
            smpteBars(channels, settings, hasLfe, phaseHeight, anchors)
        } else {
            ituBars(channels, settings, hasLfe, phaseHeight, anchors)
        }
    }
}

// The compact 5.1 bank is the same bank with the smaller spacing its caller picks
@Composable
fun SurroundMetersCompact(meters: List<*>, settings: AppSettings, standard: LoudnessStandard, spacing: Float, anchors: MeterScaleAnchors) =
    SurroundMeters(meters, settings, standard, spacing, anchors)

// The 7.1 bank: large front groups, the four surrounds as mini pairs, the LFE only in 7.1
@Composable
fun Surround7Meters(meters: List<*>, settings: AppSettings, standard: LoudnessStandard, spacing: Float, anchors: MeterScaleAnchors) {
    val channels = meters.filterIsInstance<ChannelInfo>()
    val hasLfe = settings.surroundFormat == MeterLayout.F71
    val phaseHeight = if (settings.showPhaseMeter) 54.dp else 0.dp
    val miniOffset = (if (settings.showPhaseMeter) 34.dp else 0.dp) + 8.dp
    Row(Modifier.fillMaxHeight(), Arrangement.spacedBy(spacing.dp)) {
        if (standard == LoudnessStandard.SMPTE) {
            smpteBars(channels, settings, hasLfe, phaseHeight, phaseHeight, miniOffset, anchors)
        } else {
            ituBars(channels, settings, hasLfe, phaseHeight, phaseHeight, miniOffset, anchors)
        }
    }
}

// The compact 7.1 bank is the same bank with the smaller spacing its caller picks
@Composable
fun Surround7MetersCompact(meters: List<*>, settings: AppSettings, standard: LoudnessStandard, spacing: Float, anchors: MeterScaleAnchors) =
    Surround7Meters(meters, settings, standard, spacing, anchors)

// The Atmos bank in one row: a pair group per channel pair of the render mode, a mono group where
// the second channel is hidden (the LFE of a mode without one)
@Composable
fun AtmosMeters(meters: List<*>, settings: AppSettings, mode: AtmosRenderMode, spacing: Float, anchors: MeterScaleAnchors) {
    val channels = meters.filterIsInstance<ChannelInfo>()
    val phaseHeight = if (settings.showPhaseMeter) 54.dp else 15.dp
    Row(Modifier.fillMaxHeight(), Arrangement.spacedBy(spacing.dp)) {
        for (group in channelsFor(0, mode) + channelsFor(1, mode)) {
            if (group.showSecond) {
                drawAtmosPairGroup(
                    channels[group.firstIndex], channels[group.secondIndex],
                    settings.getChannelLabel(group.firstIndex), settings.getChannelLabel(group.secondIndex),
                    64.dp, (-4).dp, phaseHeight, "Phase", settings.showPhaseMeter,
                    group.firstIndex, group.secondIndex, anchors
                )
            } else {
                drawAtmosMonoGroup(
                    channels[group.firstIndex], settings.getChannelLabel(group.firstIndex),
                    64.dp, phaseHeight, settings.showPhaseMeter, group.firstIndex, anchors
                )
            }
        }
    }
}

// The Atmos 9 bank is the Atmos bank of a 9.x.y render mode
@Composable
fun Atmos9Meters(meters: List<*>, settings: AppSettings, mode: AtmosRenderMode, spacing: Float, anchors: MeterScaleAnchors) =
    AtmosMeters(meters, settings, mode, spacing, anchors)
