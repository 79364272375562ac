package com.bravirix.meter

import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList

/**
 * Second-level content lambda of ChannelNamesEditorDialog; wraps [ChannelNamesEditorItemLambda] in ComposeHost2.
 */
class ChannelNamesEditorRowLambda(
    private val items: List<ChannelSpec>,
    private val group: SnapshotStateList<String>,
    private val onConfirm: () -> Unit,
    private val prefs: AppSettings
) {

    @Composable
    operator fun invoke() {
        ComposeHost2.wrap(
            { ChannelNamesEditorItemLambda(items, group, onConfirm, prefs)() }
        )
    }
}
