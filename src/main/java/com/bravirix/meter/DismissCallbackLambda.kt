package com.bravirix.meter

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

@Composable
fun DismissCallbackLambda(sheet: MeterUdpClient) {
    // The dismiss button only hides the sheet and does nothing else.
    DismissButton({ dismiss(sheet) })
}

private fun dismiss(sheet: MeterUdpClient) {
    sheet.setConnectionDialogVisible(false)
}

@Composable
private fun DismissButton(onClick: () -> Unit) = TextButton(onClick = onClick) { Text("Dismiss") }
