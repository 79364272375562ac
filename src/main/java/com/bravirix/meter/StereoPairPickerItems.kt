/*
 * Fills a dropdown column with one menu item for each StereoPair returned by StereoPair.all(),
 * each labelled with that pair. Clicking an item passes the pair to onSelect, then calls resetFlag
 * with false on the shared state.
 */
package com.bravirix.meter

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

private class StereoPairPickerItems(private val onSelect: (StereoPair) -> Unit, private val state: MutableState<Boolean>) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        for (pair in StereoPair.all()) {
            DropdownMenuItem(
                text = {Text(pair.label())},
                onClick = {
                    onSelect(pair)
                    resetFlag(state = state, value = false)
                }
            )
        }
    }
}
