/*
 * Lays out the dismiss-side buttons in a row, with a remove button first only when showExtraButton
 * is true, then cancel.
 */
package com.bravirix.meter

import androidx.compose.foundation.layout.Row
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

@Composable
fun DialogButtonsContent(showExtraButton: Boolean, onExtra: () -> Unit, onDismiss: () -> Unit) {
    Row {
        if (showExtraButton) {
            TextButton(onClick = { onExtra() }) { HistogramRemoveButton() }
        }
        TextButton(onClick = { onDismiss() }) { HistogramCancelButton() }
    }
}
