/*
 * Builds the fixed help content for extra settings as a parameterless composable lambda, stacking
 * four bulleted steps and one colored note in a Column, with all text hard-coded in the calls to
 * showHelpStep and showHelpNote.
 */
package com.bravirix.meter

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal val HelpviewExtraSettingsSection = @Composable {
    // spacedBy puts 16dp only between neighbouring children, so the five entries get four gaps and
    // no extra space at the top or bottom.
    Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
        showHelpStep(
            bulletText = "▸",
            title = "Extra Settings",
            description = "Displays debug settings including the DAW IP address and port, as well as some reported control settings."
        )
        showHelpStep(
            bulletText = "▸",
            title = "Rate Division",
            description = "Displays data-rate adjustment for hardware meters. (Not available for the plugin version.)"
        )
        showHelpStep(
            bulletText = "▸",
            title = "Custom Logo",
            description = "Customize the meter by adding your studio logo at the top left."
        )
        // The note sits right after Custom Logo so its image advice reads as part of that step;
        // the peak section uses the same color literal for its note.
        showHelpNote(
            Color(0xFF59A6FF),
            "Recommended image format is .png with a transparent background."
        )
        showHelpStep(
            bulletText = "▸",
            title = "Channel Names",
            description = "Change the displayed channel names."
        )
    }
}
