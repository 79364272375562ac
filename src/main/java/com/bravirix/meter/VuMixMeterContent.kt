/*
 * Lays out the VU Mix meter view: a 570 dp VU meter for channel 2, a 150 dp gap, then a column.
 * The column holds three mono bars and, when dial loudness is shown, a phase section for channel
 * 0. VuMixMeters builds a VuMixMeterContent and invokes it with its MeterScaleAnchors receiver.
 */
package com.bravirix.meter

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

private class VuMixMeterContent(private val meters: SnapshotStateList<ChannelInfo>, private val settings: AppSettings) {
    @Composable
    operator fun invoke(scope: MeterScaleAnchors) {
        // Meters 0 to 2 are indexed directly, so the list must hold at least three channels. The
        // bars run channel 0, 2, 1 from left to right. Only the outer bars register scale anchors,
        // as 0 and 3. The middle bar passes neither index nor scope, so it keeps drawChannelMono's
        // defaults of -1 and null.
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
            content = {
                VuMeter(
                    meters[2],
                    settings.getChannelLabel(2),
                    modifier = Modifier.width(570.dp)
                )
                Spacer(Modifier.width(150.dp))
                Column(
                    Modifier.fillMaxSize(),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    content = {
                        Row(
                            Modifier.weight(1f),
                            content = {
                                drawChannelMono(meters[0], settings.getChannelLabel(0), index = 0, scope = scope)
                                drawChannelMono(meters[2], settings.getChannelLabel(2))
                                drawChannelMono(meters[1], settings.getChannelLabel(1), index = 3, scope = scope)
                            }
                        )
                        if (settings.isShowDialLoudness())
                            MixPhaseSectionView(meters[0])
                        Spacer(Modifier.height(15.dp))
                    }
                )
            }
        )
    }
}

// The VU Mix layout of MeterView
@Composable
fun MeterScaleAnchors.VuMixMeters(meters: SnapshotStateList<ChannelInfo>, settings: AppSettings) =
    VuMixMeterContent(meters, settings)(this)
