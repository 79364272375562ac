/*
 * Shows a text button labelled Dismiss; clicking it hides the client's connection dialog by
 * setting its visibility to false.
 */
package com.bravirix.meter

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

@Composable
fun DismissCallbackLambda(client: MeterUdpClient) {
    DismissButton({ dismiss(client) })
}

private fun dismiss(client: MeterUdpClient) {
    client.setConnectionDialogVisible(false)
}

@Composable
private fun DismissButton(onClick: () -> Unit) = TextButton(onClick = onClick) { Text("Dismiss") }
