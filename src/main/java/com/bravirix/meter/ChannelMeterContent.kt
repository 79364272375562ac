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

/**
 * Draws one mono meter per channel name, in name order.
 */
private class ChannelMeterContent(private val viewModel: ChannelPrefs, private val meters: SnapshotStateList<ChannelInfo>) {
    @Composable
    operator fun invoke(scope: MeterScope) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Center,
            content = {
                for (item in viewModel.getChannelNames().value.withIndex()) {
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
