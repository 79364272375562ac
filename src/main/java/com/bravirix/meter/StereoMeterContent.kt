/*
 * Lays out the Classic Stereo meter view as up to four centered stereo pairs, each a 260 dp row of
 * two equal-width bar meters. ClassicStereoMeters builds a StereoMeterContent and invokes it with
 * its MeterScaleAnchors receiver. drawChannelPair passes that scope on, so each bar registers as a
 * scale-label anchor under its channel index.
 */
package com.bravirix.meter

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

private class StereoMeterContent(private val meters: SnapshotStateList<ChannelInfo>, private val settings: AppSettings) {
    @Composable
    operator fun invoke(scope: MeterScaleAnchors) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Center,
            content = {
                for (pair in 0 until 4) {
                    // Pair p uses channels 2p and 2p+1 and is drawn only if the list holds the
                    // right channel. With 5 meters, pairs 0 and 1 draw channels 0 to 3, and pair 2
                    // is skipped because index 5 is missing.
                    if (meters.size > 1 + (pair * 2))
                        // Labels come from getChannelNames by pair position. When that list is
                        // shorter, the fallbacks count channels from one, so pair 2 gets "Ch5" and
                        // "Ch6".
                        drawChannelPair(
                            left = meters[pair * 2],
                            right = meters[1 + (pair * 2)],
                            labelLeft = settings.getChannelNames().value.getOrNull(pair)?.first ?: "Ch${1 + (pair * 2)}",
                            labelRight = settings.getChannelNames().value.getOrNull(pair)?.second ?: "Ch${2 + (pair * 2)}",
                            modifier = Modifier
                                .width(260.dp)
                                .padding(horizontal = 20.dp),
                            pair * 2,
                            1 + (pair * 2),
                            scope
                        )
                }
            }
        )
    }
}

// The CLASSIC Stereo layout of MeterView
@Composable
fun MeterScaleAnchors.ClassicStereoMeters(meters: SnapshotStateList<ChannelInfo>, settings: AppSettings) =
    StereoMeterContent(meters, settings)(this)

/**
 * Two narrow bar meters side by side, registered as scale-label anchors [leftIndex] and [rightIndex].
 */
@Composable
fun drawChannelPair(
    left: ChannelInfo,
    right: ChannelInfo,
    labelLeft: String,
    labelRight: String,
    modifier: Modifier,
    leftIndex: Int,
    rightIndex: Int,
    scope: MeterScaleAnchors?
) {
    Row(modifier) {
        drawMeterBar(left, labelLeft, Modifier.weight(1f).meterScaleAnchor(leftIndex, scope), stereo = true)
        drawMeterBar(right, labelRight, Modifier.weight(1f).meterScaleAnchor(rightIndex, scope), stereo = true)
    }
}
