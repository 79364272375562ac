package com.bravirix.meter

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Lists one item per option, with a check mark before the one equal to currentTarget. A final item
 * follows that opens the custom target dialog. That item sends no index to setHistoTarget, so it
 * never shifts the option indices.
 */
@Composable
internal fun ColumnScope.LoudnessTargetMenuItems(
    options: List<LoudnessTarget>,
    customTarget: LoudnessTarget,
    currentTarget: LoudnessTarget,
    onMenuExpandedChange: (Boolean) -> Unit,
    onCustomTargetChange: (Double) -> Unit,
    onCustomLabelChange: (String) -> Unit,
    onDialogVisibleChange: (Boolean) -> Unit
) {
    // The index sent to setHistoTarget is the option's position in this list, so the order must
    // match the client's.
    options.forEachIndexed { index, option ->
        DropdownMenuItem(
            text = {
                Text(if (option == currentTarget) "\u2713 " + option.label else option.label)
            },
            onClick = {
                MeterUdpClient.getInstance().setHistoTarget(index)
                onMenuExpandedChange(false)
            }
        )
    }
    // Closes the menu last, after custom target, custom label and dialog flag have been applied.
    DropdownMenuItem(
        text = HistogramCustomPlaceholder,
        onClick = {
            // A custom target of 0.0 means none is set; -24.0 is used instead
            onCustomTargetChange(if (customTarget.lufs != 0.0) customTarget.lufs else -24.0)
            onCustomLabelChange(customTarget.label)
            onDialogVisibleChange(true)
            onMenuExpandedChange(false)
        }
    )
}
