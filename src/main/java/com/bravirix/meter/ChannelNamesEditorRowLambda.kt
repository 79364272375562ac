package com.bravirix.meter

import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

/**
 * Second-level content lambda of ChannelNamesEditorDialog; wraps [ChannelNamesEditorItemLambda] in ComposeHost2.
 */
class ChannelNamesEditorRowLambda(
    private val items: List<String>,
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

/** Shows content in a dialog sized by its content; the dialog's own buttons close it. */
object ComposeHost2 {
    @Composable
    fun wrap(content: @Composable () -> Unit) =
        Dialog(onDismissRequest = {}, properties = DialogProperties(usePlatformDefaultWidth = false), content = content)
}
