package com.bravirix.meter

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Draws one mono meter per channel name, in name order.
 */
private class ChannelMeterContent(private val settings: AppSettings, private val meters: SnapshotStateList<ChannelInfo>) {
    @Composable
    operator fun invoke(scope: MeterScaleAnchors) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Center,
            content = {
                for (item in settings.getChannelNames().value.withIndex()) {
                    // Channels without a matching meter are skipped, so a names list longer than
                    // the meter list never indexes past its end.
                    if (meters.size > item.index) drawChannelMono(
                        meters[item.index],
                        item.value.first,
                        Modifier
                            .width(130.dp)
                            .padding(horizontal = 10.dp),
                        item.index,
                        scope
                    )
                }
            }
        )
    }
}

// The CLASSIC Mono layout of MeterView
@Composable
fun MeterScaleAnchors.ClassicMonoMeters(settings: AppSettings, meters: SnapshotStateList<ChannelInfo>) =
    ChannelMeterContent(settings, meters)(this)

/**
 * Names of the meters: in the Mono layout one per channel for the first eight channels (both names
 * the same), otherwise one pair per stereo pair, e.g. "L" to "R".
 */
internal fun AppSettings.getChannelNames(): State<List<Pair<String, String>>> = derivedStateOf {
    if (meterMode == ChannelLayout.Mono) channelLabels.take(8).map { it to it } else ChannelLayout.Stereo.labels
}

/**
 * One mono bar meter of [meter], registered as scale-label anchor [index] of [scope].
 */
@Composable
fun drawChannelMono(
    meter: ChannelInfo,
    label: String,
    modifier: Modifier = Modifier.width(130.dp).padding(horizontal = 10.dp),
    index: Int = -1,
    scope: MeterScaleAnchors? = null
) {
    drawMeterBar(meter, label, modifier.meterScaleAnchor(index, scope))
}
