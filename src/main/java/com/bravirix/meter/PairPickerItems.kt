/*
 * Builds one dropdown menu item for each StereoPair entry, in enum declaration order, each showing
 * that pair's label. Clicking an item first passes its pair to the callback, then calls resetFlag
 * with the shared pairState and false.
 */
package com.bravirix.meter

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class PairPickerItems(
    private val callback: (StereoPair) -> Unit,
    private val pairState: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        StereoPair.entries.forEach { pair ->
            DropdownMenuItem(
                text = {
                    PairLabelContent(pair).invoke()
                },
                onClick = {
                    callback(pair)
                    resetFlag(pairState, false)
                }
            )
        }
    }
}
