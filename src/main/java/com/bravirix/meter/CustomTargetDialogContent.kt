/*
 * Builds the alert dialog for editing a custom target from shared pieces:
 * HistogramCustomTargetLabel as title, CustomTargetDialogFields as body, ConfirmButtonContent and
 * DialogButtonsContent as buttons. The caller holds the state, passing label and targetLufs in and
 * receiving edits only through onLabelChange and onTargetChange.
 */
package com.bravirix.meter

import androidx.compose.material3.AlertDialog
import androidx.compose.runtime.Composable

@Composable
fun CustomTargetDialogContent(
    onDismissRequest: () -> Unit,
    onConfirm: () -> Unit,
    showExtraButton: Boolean,
    onExtra: () -> Unit,
    label: String,
    onLabelChange: (String) -> Unit,
    onTargetChange: (Double) -> Unit,
    targetLufs: Double
) {
    AlertDialog(
        onDismissRequest = { onDismissRequest() },
        confirmButton = { ConfirmButtonContent(onConfirmB = { onConfirm() }) },
        dismissButton = {
            DialogButtonsContent(
                showExtraButton = showExtraButton,
                onExtra = { onExtra() },
                onDismiss = { onDismissRequest() }
            )
        },
        title = { HistogramCustomTargetLabel() },
        text = { CustomTargetDialogFields(label = label, onLabelChange = { onLabelChange(it) }, onTargetChange = { onTargetChange(it) }, targetLufs = targetLufs) }
    )
}
