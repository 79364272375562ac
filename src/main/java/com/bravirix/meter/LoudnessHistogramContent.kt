package com.bravirix.meter

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
private fun ColumnScope.LoudnessHistogramContent(
    options: List<MenuOption>,
    selectedTarget: LoudnessTarget,
    selectedOption: MenuOption,
    onMenuExpandedChange: (Boolean) -> Unit,
    onTargetLevelChange: (Double) -> Unit,
    onLiveChange: (Boolean) -> Unit,
    onPlayingChange: (Boolean) -> Unit
) {
    // The index sent to selectOption is the option's position in this list, so the order must
    // match the client's.
    options.forEachIndexed { index, option ->
        DropdownMenuItem(
            text = {
                Text(if (option == selectedOption) "\u2713 " + option.label else option.label)
            },
            onClick = {
                MeterUdpClient.getInstance().selectOption(index)
                onMenuExpandedChange(false)
            }
        )
    }
    // Closes the menu last, after target level, live flag and playing state have been applied.
    DropdownMenuItem(
        text = HistogramSingletons.targetMenuItemText,
        onClick = {
            // A target level of 0.0 means none is set; -24.0 is used instead
            onTargetLevelChange(if (selectedTarget.targetLevel != 0.0) selectedTarget.targetLevel else -24.0)
            onLiveChange(selectedTarget.live)
            onPlayingChange(true)
            onMenuExpandedChange(false)
        }
    )
}
