/*
 * Draws the channel names editor: invoking it hands all four constructor values to a
 * ChannelNamesEditorRowLambda, which opens the dialog, and runs it inside ScaledDialogSurface.
 */
package com.bravirix.meter

import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList

/**
 * Outer content lambda of ChannelNamesEditorDialog; wraps [ChannelNamesEditorRowLambda] in [ScaledDialogSurface].
 */
class ChannelNamesEditorDialogLambda(
    private val items: List<String>,
    private val group: SnapshotStateList<String>,
    private val onConfirm: () -> Unit,
    private val prefs: AppSettings
) {

    /**
     * Must run from composable code, since it emits UI.
     */
    @Composable
    operator fun invoke() {
        // Each recomposition builds a fresh row lambda and calls it immediately.
        ScaledDialogSurface(
            { ChannelNamesEditorRowLambda(items, group, onConfirm, prefs)() }
        )
    }
}
