package com.bravirix.meter

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Innermost content lambda of ChannelNamesEditorDialog; places ChannelNamesEditorContent in a
 * container with 12-unit corners and a fixed dark background color.
 */
class ChannelNamesEditorItemLambda(
    private val items: List<String>,
    private val group: SnapshotStateList<String>,
    private val onConfirm: () -> Unit,
    private val prefs: AppSettings
) {

    @Composable
    operator fun invoke() {
        // The color is fully opaque, since the top byte is FF.
        val color = Color(0xFF1C1C1E)
        // The corner shape is built from 12 dp, and content is ChannelNamesEditorContent.
        Surface(
            shape = RoundedCornerShape(12.dp),
            color = color,
            content = { ChannelNamesEditorContent(items, group, onConfirm, prefs).Content() }
        )
    }
}
