/*
 * Confirm action: a text button labelled by HistogramSaveButton that calls onConfirmB when
 * clicked.
 */
package com.bravirix.meter

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

@Composable
fun ConfirmButtonContent(onConfirmB: () -> Unit) {
    TextButton(onClick = { onConfirmB() }) { HistogramSaveButton() }
}
