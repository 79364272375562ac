/*
 * Renders a fixed-size dialog body for renaming channels: a header with a Reset button, a
 * scrolling list with one row per original channel, and Cancel and Apply buttons. Rows edit the
 * caller-owned editableChannels list. Reset copies the original channels back into that list.
 * Apply copies it into the shared AppSettings channel labels, saves the settings and then calls
 * onDismiss. Cancel only calls onDismiss, so edits reach the saved labels only through Apply.
 */
package com.bravirix.meter

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal class ChannelNamesEditorContent(
    private val channels: List<String>,
    private val editableChannels: SnapshotStateList<String>,
    private val onDismiss: () -> Unit,
    private val viewModel: AppSettings,
) {
    /**
     * Clearing and refilling keeps the same observed list instance, so rows reading it recompose
     * with the new contents.
     */
    private fun replaceItems(target: SnapshotStateList<String>, items: List<String>) {
        target.clear()
        target.addAll(items)
    }

    private fun buildItemList(items: List<String>, editable: SnapshotStateList<String>, scope: LazyListScope) {
        // The row count follows items, not the editable list: six channels give indices 0 to 5 and
        // six rows.
        val indices = items.indices.map { it }
        // Each row builds a ListItemContent from the index list and both name lists, then invokes
        // it with the item scope and its index.
        scope.items(indices) { index ->
            ListItemContent(indices, items, editable)(this, index)
        }
    }

    /**
     * The shared name list is replaced before saveSettings() so the saved settings hold the edited names;
     * onDone runs last, after saving.
     */
    private fun applyAndNotify(settings: AppSettings, items: SnapshotStateList<String>, onDone: () -> Unit) {
        // The shared label list is emptied and refilled in place rather than replaced.
        AppSettings.getChannelLabels().clear()
        AppSettings.getChannelLabels().addAll(items)
        settings.saveSettings()
        onDone()
    }
    @Composable
    fun Content() {
        Column(modifier = Modifier.width(360.dp).height(530.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Weight 1 lets the title take the leftover width, which pushes Reset to the end
                // of the row.
                Text(
                    text = "Channel Names",
                    modifier = Modifier.weight(1f),
                    color = Color.White,
                    fontWeight = FontWeight.Medium,
                    style = MaterialTheme.typography.titleMedium,
                )
                // Reset only restores the editable list; the shared labels and saved settings
                // change only on Apply.
                Button(onClick = {
                    replaceItems(editableChannels, channels)
                }) {
                    Text(text = "Reset")
                }
            }
            // Weight 1 gives the list the height left between the header and the buttons.
            LazyColumn(
                modifier = Modifier.weight(1f).padding(horizontal = 20.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // also hands the LazyListScope receiver to buildItemList.
                this.also { scope ->
                    buildItemList(channels, editableChannels, scope)
                }
            }
            Row(
                modifier = Modifier.padding(horizontal = 20.dp, vertical = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                PrefsButton(
                    onClick = onDismiss,
                    modifier = Modifier.weight(1f),
                    color = MaterialTheme.colorScheme.onSurface,
                    content = ChannelNamesDialogLabels.cancelContent(),
                )
                PrefsButton(
                    onClick = {
                        applyAndNotify(viewModel, editableChannels, onDismiss)
                    },
                    modifier = Modifier.weight(1f),
                    content = ChannelNamesDialogLabels.applyContent(),
                )
            }
        }
    }
}
