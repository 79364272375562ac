/*
 * Callback that writes a string into a snapshot list slot, skipping the write when the slot is
 * missing.
 */
package com.bravirix.meter

import androidx.compose.runtime.snapshots.SnapshotStateList

private class SetListItemAction(
                private val index: Int,
                private val list: SnapshotStateList<String>
            ) : (String) -> Unit {

                override fun invoke(value: String) {
                    // Index 3 on a size-3 list is skipped rather than throwing.
                    if (index < list.size) {
                        list[index] = value
                    }
                }
            }
