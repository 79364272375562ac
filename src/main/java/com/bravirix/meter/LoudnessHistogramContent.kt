package com.bravirix.meter

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun ColumnScope.LoudnessHistogramContent(
    options: List<LoudnessTarget>,
    selectedTarget: LoudnessTarget,
    selectedOption: LoudnessTarget,
    onMenuExpandedChange: (Boolean) -> Unit,
    onTargetLevelChange: (Double) -> Unit,
    onLiveChange: (String) -> Unit,
    onPlayingChange: (Boolean) -> Unit
) {
    // The index sent to setHistoTarget is the option's position in this list, so the order must
    // match the client's.
    options.forEachIndexed { index, option ->
        DropdownMenuItem(
            text = {
                Text(if (option == selectedOption) "\u2713 " + option.label else option.label)
            },
            onClick = {
                MeterUdpClient.getInstance().setHistoTarget(index)
                onMenuExpandedChange(false)
            }
        )
    }
    // Closes the menu last, after target level, live flag and playing state have been applied.
    DropdownMenuItem(
        text = HistogramCustomPlaceholder,
        onClick = {
            // A target level of 0.0 means none is set; -24.0 is used instead
            onTargetLevelChange(if (selectedTarget.lufs != 0.0) selectedTarget.lufs else -24.0)
            onLiveChange(selectedTarget.label)
            onPlayingChange(true)
            onMenuExpandedChange(false)
        }
    )
}
