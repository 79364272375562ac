/*
 * Renders one row of a server list: a rounded, clickable row showing the server's display name,
 * with a translucent light gray fill and white text when it is the selected server. The class is
 * invoked with an index to compose that one row. The top-level function wraps a single server in a
 * one-element list, uses MeterUdpClient.currentServer as the selection, and drops the row's alpha
 * to 0.5 when it is disabled.
 */
package com.bravirix.meter

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

class ServerListItem(
    private val items: List<DiscoveredServer>,
    private val selectedServer: DiscoveredServer?,
    private val onServerSelected: (DiscoveredServer) -> Unit
) {
    @Composable
    operator fun invoke(index: Int) {
        // The index must lie within items, or the lookup throws IndexOutOfBoundsException. The
        // top-level wrapper always passes 0 for its one-element list.
        val item = items[index]
        // Selection is by reference, so an equal but separate DiscoveredServer instance is never
        // highlighted.
        val isSelected = item === selectedServer
        
        // Padding is applied twice. The outer 8 dp sits outside the clipped, clickable background,
        // and the inner 12 dp pads the text inside it, so both the highlight and taps cover only
        // the rounded area.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp, vertical = 2.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(
                    if (isSelected) Color.LightGray.copy(alpha = 0.6f)
                    else Color.Transparent
                )
                .clickable { onServerSelected(item) }
                .padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = item.displayName,
                color = if (isSelected) 
                    Color.White
                else 
                    MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.bodyLarge
            )
        }
    }
}

/** The picker's row for [server], marked while it is the connected one; dimmed while the port is invalid. */
@Composable
fun ServerListItem(server: DiscoveredServer, enabled: Boolean, onClick: () -> Unit) =
    Box(Modifier.alpha(if (enabled) 1f else 0.5f)) { ServerListItem(listOf(server), MeterUdpClient.currentServer, { onClick() })(0) }
