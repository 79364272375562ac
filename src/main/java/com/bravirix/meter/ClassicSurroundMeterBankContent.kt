package com.bravirix.meter

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

/**
 * Composable body that lays out a row of meters for the given channel layout. It picks the compact
 * or regular variant for each layout.
 */
internal class ClassicSurroundMeterBankContent(
    private val format: ChannelLayout,
    private val compact: Boolean,
    private val segments: SnapshotStateList<ChannelInfo>,
    private val config: AppSettings,
    private val meterStyle: ColorThreshold,
    private val spacing: Float,
    private val atmosState: AtmosRenderMode,
) {
    @Composable
    operator fun invoke(paddingValues: MeterPadding) {
        // Row holding the meters for the current channel layout
        val clazz = Modifier.fillMaxSize()
        val exampleMovement = Arrangement.Center
        Row(clazz, exampleMovement, Alignment.Top) {
            when (format) {
                ChannelLayout.Surround -> {
                    if (compact) {
                        SurroundMetersCompact(segments as List<*>, config, meterStyle, spacing, paddingValues)
                    } else {
                        SurroundMeters(segments as List<*>, config, meterStyle, spacing, paddingValues)
                    }
                }
                ChannelLayout.Surround7 -> {
                    if (compact) {
                        Surround7MetersCompact(segments as List<*>, config, meterStyle, spacing, paddingValues)
                    } else {
                        Surround7Meters(segments as List<*>, config, meterStyle, spacing, paddingValues)
                    }
                }
                // The Atmos layouts take the Atmos render mode instead of the colour threshold
                // style, and they have no compact variant.
                ChannelLayout.Atmos -> {
                    AtmosMeters(segments as List<*>, config, atmosState, spacing, paddingValues)
                }
                ChannelLayout.Atmos9 -> {
                    Atmos9Meters(segments as List<*>, config, atmosState, spacing, paddingValues)
                }
                else -> {
                }
            }
        }
    }
}
