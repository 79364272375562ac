/*
 * Renders one dropdown entry per gradient inside a column-scoped menu body. Picking an entry
 * stores it on the settings object, persists the settings, then closes the menu by setting the
 * shared boolean state to false.
 */
package com.bravirix.meter

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class SpectrumStopsContent(
    private val stopsState: AppSettings,
    private val listState: MutableState<Boolean>
) {
    @Composable
    operator fun ColumnScope.invoke() {
        // Entries appear in the same order as ALL.
        SpectrumGradient.ALL.forEach { gradient ->
            DropdownMenuItem(
                text = { Text(gradient.label) },
                onClick = {
                    stopsState.spectrumGradient = gradient
                    stopsState.saveSettings()
                    listState.value = false
                }
            )
        }
    }
}
