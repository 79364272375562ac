/*
 * Renders the preset list entry at a given index: it looks up the name, derives its bold and
 * check-mark flags, and draws a divider beneath it.
 */
package com.bravirix.meter

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Divider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

class PresetListItem(private val items: List<String>, private val selectedName: String, private val selectedState: MutableState<String?>) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(lazyItemScope: LazyItemScope, index: Int) {
        // The index must lie within items, or this throws.
        val item = items[index]
        val selected = selectedName == item
        val showIcon = PresetManagerState.getSelectedPreset(selectedState) == item
        // Keyed on the item, so a slot that comes to show a different name gets a new listener
        // instead of keeping one tied to the old name.
        val listener = remember(item) { ClearNameIfUnchanged(item, selectedState) }
        PresetNameRow(item, selected, showIcon, listener)
        Divider()
    }
}
