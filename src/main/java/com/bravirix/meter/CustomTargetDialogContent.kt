package com.bravirix.meter

import androidx.compose.material3.AlertDialog
import androidx.compose.runtime.Composable

@Composable
fun CustomTargetDialogContent(
    onDismissRequestB: () -> Unit,
    onConfirmB: () -> Unit,
    showExtraButton: Boolean,
    onExtraB: () -> Unit,
    label: String,
    onLabelChangeB: (String) -> Unit,
    onTargetChangeB: (Double) -> Unit,
    targetLufs: Double
) {
    AlertDialog(
        onDismissRequest = { onDismissRequestB() },
        confirmButton = { ConfirmButtonContent(onConfirmB = { onConfirmB() }) },
        dismissButton = {
            DialogButtonsContent(
                showExtraButton = showExtraButton,
                onExtraB = { onExtraB() },
                onConfirmB = { onDismissRequestB() }
            )
        },
        title = { HistogramCustomTargetLabel() },
        text = { CustomTargetDialogContent2(label = label, onLabelChange = { onLabelChangeB(it) }, onTargetChange = { onTargetChangeB(it) }, targetLufs = targetLufs) }
    )
}
