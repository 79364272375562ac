/*
 * Builds the Connection help page as a stateless composable: one column of four numbered help
 * steps, then one coloured callout. Each step passes a marker string, a title and a body to
 * showHelpStep. The callout passes a colour and a body to showHelpCallout. Nothing here reads
 * settings or connection state.
 */
package com.bravirix.meter

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
fun ConnectionHelpContent() {
    // The 16 dp spacing applies between every child, so a step or callout added here keeps the
    // same gap without extra spacers.
    Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
        showHelpStep("1", "Automatic Discovery",
            "UDP Audio Meter automatically listens for meters on your local network using UDP multicast and should connect automatically. If multiple meter sources are found, open Preferences → Connection or press 'C' and wait for discovered meters to appear in the list. Tap a meter to connect.")
        showHelpStep("2", "Manual Connection",
            "If your meter is on a different subnet or multicast is blocked, use Manual Connection in the Connection panel. Enter the meter's IP address and UDP port (default 6000), then tap Register with Meter.")
        // The default port and the valid range in this text are fixed strings, not read from the
        // configured port, so they change only by editing this text.
        showHelpStep("3", "UDP Port",
            "The Client UDP Port (default 6000) must match the port your meter plugin is configured to send data to. Valid range is 6000–65535. Ports below 6000 are reserved and will be rejected.")
        showHelpStep("4", "Switching Meters",
            "To switch to a different meter, open Connection and select a new one. The app sends an unregister command to the current meter before connecting to the new one, stopping the old meter plugin from sending data. In case the unregister command fails and the meter begins receiving signal from 2 meters, change the Client UDP port and reconnect. The old port will be ignored and only the new port will be used. If no meters show in the list, select another preference panel and return to the connection tab to refresh the list.")
        // Placed after the numbered steps, so the status-dot note closes the page rather than
        // interrupting the steps.
        showHelpCallout(Color(0xFF59A6FF),
            "A green dot next to the meter name means data is actively flowing. Orange means a meter was found but no data has arrived yet. Gray means no meter has been found on the network.")
    }
}
