/*
 * Renders a help panel that lists keyboard shortcuts, followed by a callout about window and
 * background behaviour. Each pair in shortcuts becomes one row inside a translucent rounded box,
 * with the key first and the description after it, and thin dividers between rows. The callout is
 * drawn by showHelpCallout in the theme's onSurfaceVariant colour.
 */
package com.bravirix.meter

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Divider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
fun KeyboardHelpContent(shortcuts: List<Pair<String, String>>) {
    Column(verticalArrangement = Arrangement.spacedBy(20.dp)) {
        Column(
            modifier = Modifier
                .background(Color.Black.copy(alpha = 0.25f), RoundedCornerShape(10.dp))
                .padding(16.dp)
        ) {
            // Pairs are destructured as (key, description), and list order is the display order.
            // An empty list leaves only the padded, empty box.
            shortcuts.forEachIndexed { i, (key, description) ->
                Row(
                    modifier = Modifier.fillMaxWidth().padding(vertical = 10.dp, horizontal = 4.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        key,
                        modifier = Modifier.width(80.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontWeight = FontWeight.Bold
                    )
                    Text(description, color = Color.White)
                }
                // Dividers go only between rows. For three shortcuts, indices 0 and 1 get one, and
                // index 2 (lastIndex) does not.
                if (i != shortcuts.lastIndex)
                    Divider(color = Color.White.copy(alpha = 0.1f))
            }
        }
        showHelpCallout(
            MaterialTheme.colorScheme.onSurfaceVariant,
            "Closing the main window with ⌘ W hides it rather than quitting — the meter continues receiving data in the background. On Android, backgrounding the app pauses metering; reopen the app to resume."
        )
    }
}
