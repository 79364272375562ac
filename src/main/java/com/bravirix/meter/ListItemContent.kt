/*
 * Draws one editable row of a lazy list: a right-aligned label, an arrow and a single-line text
 * field whose edits are written back into a shared snapshot list.
 */
package com.bravirix.meter

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * list maps a row index to an item number, and that number indexes both labelOf and values;
 * labelOf must cover every item number in list, or the row throws.
 */
class ListItemContent(
    val list: List<Int>,
    val labelOf: List<String>,
    val values: SnapshotStateList<String>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = list[index]
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                labelOf[item],
                modifier = Modifier.width(48.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.sp,
                textAlign = TextAlign.End
            )
            Text("→", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
            // Falls back to the label when no value exists for this item yet
            val value = item.takeIf { it in values.indices }
                ?.let { values[it] }
                ?: labelOf[item]

            // Edits for an item outside values are dropped. With values of size 2 and item 3, the
            // field keeps showing labelOf[3] whatever is typed.
            val onValueChange = fun(text: String): Unit {
                item.takeIf { it in values.indices }?.let { idx ->
                    values[idx] = text
                }
            }

            // Weight 1 lets the field take the width that is left after the 48 dp label and the
            // arrow.
            TextField(
                value = value,
                onValueChange = onValueChange,
                modifier = Modifier.weight(1f),
                textStyle = TextStyle(fontSize = 13.sp),
                singleLine = true,
                colors = preferenceTextFieldColors()
            )
        }
    }
}
