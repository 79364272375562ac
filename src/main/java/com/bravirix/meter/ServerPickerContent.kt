/*
 * Builds the connection settings panel. ConnectionPage keeps the port text, the manual-section
 * flag and a focus requester in remembered state, starts room discovery once, and on each
 * recomposition builds a fresh ServerPickerContent whose content() draws the panel. Port edits
 * flow from the text field into that shared state and into AppSettings. The validity computed from
 * the text sets the error icon and the warnings, and it decides whether a picked server connects.
 * Picking a server resets the client, closes the panel at once and then connects through two timed
 * posts on the UI thread, while Disconnect resets and closes in one step.
 */
package com.bravirix.meter

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Error
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Holds no state of its own: every value comes from the caller, and only the two MutableState
 * parameters outlive recomposition. Typing or toggling writes into the caller's remembered state
 * and causes the redraw. portValid and statusMessage are fixed for one instance, so they change
 * only when a new instance is built.
 */
internal class ServerPickerContent(
    private val modifier: Modifier,
    private val udpClient: MeterUdpClient,
    private val onClose: () -> Unit,
    private val appSettings: AppSettings,
    private val portValid: Boolean,
    private val statusMessage: String?,
    private val focusRequester: FocusRequester,
    private val clientPortPref: MutableState<String>,
    private val expandedPref: MutableState<Boolean>
) {
    /**
     * Flips the one flag that both the arrow glyph and AnimatedVisibility read, so a single click
     * opens or closes the manual section.
     */
    private fun toggleExpanded(expanded: MutableState<Boolean>) {
        expanded.value = !expanded.value
    }

    /** Saves the typed port once it is valid; an invalid one stays unsaved and blocks connecting. */
    private fun commitPortText(settings: AppSettings, portText: MutableState<String>) {
        // The check runs on the field text itself, so for 70000 isValidClientPort returns false
        // and saveSettings is not called.
        if (isValidClientPort(portText.value)) settings.saveSettings()
    }

    // Apply the typed port once the field loses focus
    private fun onPortFocusChanged(settings: AppSettings, portText: MutableState<String>, focusState: FocusState) {
        // Committing only when focus is lost means a half-typed port such as 60 is not saved while
        // the user is still on the way to 6000.
        if (!focusState.isFocused) {
            commitPortText(settings, portText)
        }
    }

    /**
     * Stores the raw text so the field shows exactly what was typed. The stored port changes for
     * any text that parses as a number, so 600 is stored as 600. Text such as an empty field or
     * 60a leaves the stored port as it was. Range validity is judged separately by
     * isValidClientPort.
     */
    private fun onPortTextChanged(portText: MutableState<String>, settings: AppSettings, text: String) {
        portText.value = text
        val port = text.toIntOrNull()
        if (port != null) {
            AppSettings.setUnicastPort(port)
        }
    }

    /**
     * Connects only when the port is valid. The client is reset first and the panel closes through
     * onDone right away. Selection follows about 1300 ms later on the UI thread: 500 ms before the
     * restart, then 800 ms more.
     */
    private fun onServerSelected(
        valid: Boolean,
        server: DiscoveredServer,
        client: MeterUdpClient,
        settings: AppSettings,
        onDone: () -> Unit,
        focus: FocusRequester
    ) {
        // With an invalid port nothing is reset or closed. Focusing the port field is best effort,
        // and any Throwable from requestFocus is caught so the tap cannot crash the panel.
        if (!valid) {
            // Point the user at the port field instead of connecting
            try { focus.requestFocus() } catch (_: Throwable) { /* ignore */ }
            return
        }
        MeterState.log("Server selected from picker: ${server.displayName}")
        // The reset comes before the delayed restart, so whatever the client was listening on is
        // torn down first.
        client.stopAllListeningAndReset()
        // Each post builds a new MeterTaskScheduler on the UI thread. The posted lambda captures
        // client, server and settings directly, so it runs even though the panel closes before it.
        MeterTaskScheduler(UiThread.getInstance()).postDelayed({
            connectAfterDelay(client, server, settings)
        }, 500)
        onDone()
    }

    private fun connectAfterDelay(client: MeterUdpClient, server: DiscoveredServer, settings: AppSettings) {
        // start is called on MeterUdpClient itself, not on client. ConnectionPage passes
        // MeterUdpClient as the client, so there both name the same object.
        MeterUdpClient.start()
        // Selection lands 1300 ms after the tap: 500 ms before the restart plus 800 ms here.
        MeterTaskScheduler(UiThread.getInstance()).postDelayed({
            connectToServer(client, server, settings)
        }, 800)
    }

    private fun connectToServer(client: MeterUdpClient, server: DiscoveredServer, settings: AppSettings) {
        // saveSettings runs only after selectServer returns, so it follows the server choice.
        client.selectServer(server)
        settings.saveSettings()
    }

    /**
     * Unlike selection, this ignores port validity and uses no delays: the reset and the close
     * happen together.
     */
    private fun onDisconnect(client: MeterUdpClient, onDone: () -> Unit) {
        MeterState.log("Disconnected by user")
        client.stopAllListeningAndReset()
        onDone()
    }

    /**
     * Server count, the empty list and the discovery-port warning are read from MeterUdpClient's
     * shared state, not from udpClient, so both must refer to the same client data for the list
     * to match what gets connected.
     */
    @Composable
    fun content() {
        // The whole panel scrolls as one column. The server list is drawn with forEach rather than
        // a lazy list, so every found server is composed at once.
        Column(modifier = modifier.verticalScroll(rememberScrollState())) {
            SectionHeader("Connection Settings")
            Column(
                modifier = Modifier.background(Color.DarkGray.copy(alpha = 0.4f), RoundedCornerShape(10.dp))
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text("Select a meter", modifier = Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
                    // The count is read again on each recomposition, so with three servers it
                    // reads 3 found.
                    val searchText = "${MeterUdpClient.getServerList().size} found"
                    Text(searchText, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
                }

                Column(modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp)) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text("Client UDP Port", modifier = Modifier.weight(1f))
                        // The field is backed by the caller's clientPortPref. Typing recomposes
                        // ConnectionPage, which recomputes portValid and rebuilds this content,
                        // and that is how the icon and the warnings follow the text.
                        OutlinedTextField(
                            value = clientPortPref.value,
                            onValueChange = { onPortTextChanged(clientPortPref, appSettings, it) },
                            modifier = Modifier
                                .width(100.dp)
                                .focusRequester(focusRequester)
                                .onFocusChanged { onPortFocusChanged(appSettings, clientPortPref, it) }
                                .onFocusChanged { fieldFocused.value = it.isFocused },
                            textStyle = TextStyle(fontSize = 13.sp),
                            isError = !portValid,
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                            singleLine = true,
                            colors = preferenceTextFieldColors()
                        )
                        // Green check for a port from 6000 to 65535, red error otherwise, both
                        // driven by the same portValid flag.
                        Icon(
                            imageVector = if (portValid) Icons.Filled.CheckCircle else Icons.Filled.Error,
                            contentDescription = null,
                            tint = if (portValid) Color.Green else Color.Red
                        )
                    }

                    // ConnectionPage sets statusMessage only when the port is invalid, so the
                    // range hint appears under the field only then.
                    if (statusMessage != null) {
                        Text(statusMessage, color = Color.Red, fontSize = 12.sp)
                    }
                }

                HorizontalDivider()

                // Read from MeterUdpClient's shared state on each recomposition. The banner
                // appears whenever the discovery port is reported in use, whether or not any
                // servers are listed.
                if (MeterUdpClient.isDiscoveryPortInUse()) {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(Color(0xFFFFA500).copy(alpha = 0.08f))
                            .padding(horizontal = 16.dp, vertical = 10.dp)
                    ) {
                        Text(
                            "Discovery port is in use and only local plugins will be visible",
                            color = Color(0xFFFFA500),
                            fontSize = 12.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                        Text(
                            "Quit the local plugin, briefly switch to another Preference tab and then back to the Connection tab to refresh the list.",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 10.sp
                        )
                    }
                }

                // An empty list shows a spinner instead of items. The invalid-port hint is nested
                // here so that it still appears when there is nothing to pick.
                if (MeterUdpClient.getServerList().isEmpty()) {
                    Column(
                        modifier = Modifier.fillMaxWidth().padding(36.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        CircularProgressIndicator(color = AccentColor)
                        Spacer(Modifier.height(12.dp))
                        Text("Listening for servers\u2026", color = MaterialTheme.colorScheme.onSurfaceVariant)
                        if (!portValid) {
                            Text("Set a valid port above to connect", color = Color(0xFFFFA500), fontSize = 12.sp)
                        }
                    }
                } else {
                    // With servers found but an invalid port, the banner sits above a list that is
                    // still drawn. Tapping an item reaches onServerSelected, which refocuses the
                    // port field instead of connecting.
                    if (!portValid) {
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .background(Color(0xFFFFA500).copy(alpha = 0.08f))
                                .padding(vertical = 8.dp),
                            horizontalArrangement = Arrangement.Center,
                            verticalAlignment = Alignment.Top
                        ) {
                            Text(
                                "Set a valid port to enable meter selection",
                                color = Color(0xFFFFA500),
                                fontSize = 12.sp
                            )
                        }
                    }
                    Column(
                        modifier = Modifier.fillMaxWidth().padding(12.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // portValid is captured in each item's click lambda as it stood at
                        // composition, matching what the user sees on screen.
                        MeterUdpClient.getServerList().forEach { server ->
                            ServerListItem(server, portValid, onClick = {
                                onServerSelected(portValid, server, udpClient, appSettings, onClose, focusRequester)
                            })
                        }
                    }
                }

                HorizontalDivider()

                // The whole header row is the click target, not just the arrow.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { toggleExpanded(expandedPref) }
                        .padding(horizontal = 16.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text("Manual Connection", modifier = Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
                    // The glyph switches with expandedPref, so it always matches whether the
                    // section below is visible.
                    Text(
                        if (expandedPref.value) "\u2303" else "\u2304",
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }

                AnimatedVisibility(
                    visible = expandedPref.value,
                    enter = expandVertically() + fadeIn(),
                    exit = shrinkVertically() + fadeOut()
                ) {
                    // The manual section receives the same clientPortPref, so the picker and the
                    // manual form edit one shared port text.
                    ManualConnectionContent(appSettings, udpClient, onClose, clientPortPref)
                }
            }

            Spacer(Modifier.height(12.dp))

            // Disconnect is enabled only while a non-blank device name is set; whitespace alone
            // counts as empty.
            PrefsButton(
                onClick = { onDisconnect(udpClient, onClose) },
                modifier = Modifier.fillMaxWidth(),
                enabled = MeterUdpClient.connectedDevice().trim().isNotEmpty(),
                content = { Text("Disconnect") }
            )
        }
    }
}

/**
 * Blank when there is no current server or it has no device, so the Disconnect button is disabled
 * in both cases.
 */
private fun MeterUdpClient.connectedDevice(): String = currentServer?.device.orEmpty()

/** Client ports below 6000 are reserved (connection help): 6000-65535 are valid. */
fun isValidClientPort(text: String): Boolean = text.toIntOrNull()?.let { it in 6000..65535 } ?: false

/**
 * The connection content with its port field, shown by the preferences' Connection page and the
 * connection dialog; opening it refreshes the server list.
 */
@Composable
fun ConnectionPage(onClose: () -> Unit, modifier: Modifier = Modifier) {
    // Seeded once from the stored port. Later edits live here, so a change made to AppSettings
    // elsewhere does not refresh this text while the page stays composed.
    val portText = remember { mutableStateOf(AppSettings.unicastPort.toString()) }
    // The manual section starts collapsed each time the page enters composition.
    val expanded = remember { mutableStateOf(false) }
    val focusRequester = remember { FocusRequester() }
    // Keyed on Unit, so discovery starts once each time the page enters composition, not on every
    // recomposition. Leaving the page and returning starts it again, which matches the refresh
    // advice in the discovery-port warning.
    LaunchedEffect(Unit) { MeterUdpClient.startRoomDiscovery() }
    // Recomputed from the text on each recomposition: 5999 and 65536 give false, 6000 gives true.
    val valid = isValidClientPort(portText.value)
    // A new ServerPickerContent is created on every recomposition. It keeps no state, so nothing
    // is lost between instances.
    ServerPickerContent(modifier, MeterUdpClient, onClose, AppSettings, valid,
        if (valid) null else "Valid range is 6000\u201365535", focusRequester, portText, expanded).content()
}
