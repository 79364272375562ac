/*
 * Lays out a form where the user types a meter's IP address and UDP port, and a Connect button
 * that points the UDP client at that meter. Host edits go straight into AppSettings, while port
 * edits pass through portText first and only reach settings when they parse. On Connect, the
 * client may register, is then reset, and after a 300 ms delay is restarted with the typed host
 * selected as its server. The onManualConnect callback runs right away, before that delayed
 * restart.
 */
package com.bravirix.meter

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun ManualConnectionContent(
    settings: AppSettings,
    udpClient: MeterUdpClient,
    onManualConnect: () -> Unit,
    portText: MutableState<String>
) {
    Column(
        modifier = Modifier.padding(horizontal = 16.dp).padding(bottom = 16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
            Column {
                Text(
                        "Meter IP Address",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 12.sp
                )
                // Every keystroke writes settings.unicastHost directly, and the Connect button's
                // enabled state reads the same value, so clearing this field disables Connect on
                // the next recomposition.
                TextField(
                    value = settings.unicastHost,
                    onValueChange = { newValue ->
                        settings.unicastHost = newValue
                    },
                    modifier = Modifier.fillMaxWidth().onFocusChanged { fieldFocused.value = it.isFocused },
                    textStyle = TextStyle(fontSize = 13.sp),
                    placeholder = { Text("IP address") },
                    singleLine = true,
                    colors = preferenceTextFieldColors()
                )
            }

            // Only input that parses as an Int reaches settings.unicastPort: typing 5005 stores
            // 5005, while 50a or an empty field leaves the last valid port in place.
            Column {
                Text(
                        "UDP Port",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 12.sp
                )
                // The field shows portText rather than settings.unicastPort, so partial or
                // invalid input stays visible while typing.
                TextField(
                    value = portText.value,
                    onValueChange = { newValue ->
                        portText.value = newValue
                        newValue.toIntOrNull()?.let { settings.unicastPort = it }
                    },
                    modifier = Modifier.fillMaxWidth().onFocusChanged { fieldFocused.value = it.isFocused },
                    textStyle = TextStyle(fontSize = 13.sp),
                    placeholder = { Text("Port") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true,
                    colors = preferenceTextFieldColors()
                )
            }

            // The click lambda reads settings when it is clicked, not when it is composed, so the
            // log line and the registration use whatever the fields held at that moment.
            PrefsButton(
                onClick = {
                    MeterState.log(
                            "Manual connection registered: ${settings.unicastHost}:" +
                                    "${settings.unicastPort}"
                    )
                    // Register only when no server is connected yet
                    if (udpClient.currentServer == null && settings.unicastHost.isNotEmpty()) {
                        udpClient.registerClient(settings.unicastHost, settings.registrationPort)
                    }
                    udpClient.stopAllListeningAndReset()
                    com.bravirix.meter.MeterTaskScheduler(com.bravirix.meter.UiThread.instance()).postFunctionDelayed({
                        // This runs 300 ms after stopAllListeningAndReset, so start and
                        // selectServer always follow the reset. The server is built from the host
                        // and registrationPort with shmemAvailable false, so the typed port only
                        // ever reaches settings.unicastPort.
                        udpClient.start()
                        // The typed meter becomes the connected server, so it gets heartbeats and control messages.
                        udpClient.selectServer(
                            DiscoveredServer(settings.unicastHost, settings.registrationPort, settings.unicastHost, shmemAvailable = false)
                        )
                    }, 300)
                    onManualConnect()
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = settings.unicastHost.trim().isNotEmpty()
            ) { Text("Connect") }
    }
}
