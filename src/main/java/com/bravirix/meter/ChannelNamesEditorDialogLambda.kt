package com.bravirix.meter

import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList

/**
 * Outer content lambda of ChannelNamesEditorDialog; wraps [ChannelNamesEditorRowLambda] in [scaledDialogSurface].
 */
class ChannelNamesEditorDialogLambda(
    private val items: List<ChannelSpec>,
    private val group: SnapshotStateList<String>,
    private val onConfirm: () -> Unit,
    private val prefs: AppSettings
) {

    @Composable
    operator fun invoke() {
        scaledDialogSurface(
            { ChannelNamesEditorRowLambda(items, group, onConfirm, prefs)() }
        )
    }
}
