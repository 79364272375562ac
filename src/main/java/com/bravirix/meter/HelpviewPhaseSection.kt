/*
 * Holds the phase help content as a parameterless composable lambda, stacking three bulleted steps
 * for timecode, display options and phase options in a Column with 16dp between entries.
 */
package com.bravirix.meter

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

internal val HelpviewPhaseSection = @Composable {
    Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
        showHelpStep(
            bulletText = "▸",
            title = "Timecode",
            description = "Toggles timecode from the plugin using the DAW-selected option (Internal/MTC)."
        )
        showHelpStep(
            bulletText = "▸",
            title = "Display Options",
            description = "Toggles for different view settings."
        )
        // One string describes three controls, so a change to Value, Show Ø or Vector Ø means
        // editing this single description.
        showHelpStep(
            bulletText = "▸",
            title = "Phase Options",
            description = "Value shows the numeric phase relationship. Show Ø toggles the phase meter display. Vector Ø gradually shows a phase warning boundary between adjacent speaker channels when the phase is more than 120 degrees out."
        )
    }
}
