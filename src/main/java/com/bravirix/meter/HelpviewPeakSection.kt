/*
 * Holds the peak help content as a parameterless composable lambda, with two bulleted steps for
 * peak options and meter scale followed by a colored note about VU meters, in a Column with 16dp
 * gaps.
 */
package com.bravirix.meter

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal val HelpviewPeakSection = @Composable {
    Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
        showHelpStep(
            bulletText = "▸",
            title = "Peak Options",
            description = "Enables/adjusts peak hold time, as well as setting infinite peak hold or enabling true peak from the plugin."
        )
        showHelpStep(
            bulletText = "▸",
            title = "Meter Scale",
            description = "Selects from 3 different measuring scales: dBFS, dBu and VU. The selected scale is shown in large letters in all meter modes."
        )
        // Placed last so the VU restriction follows the Meter Scale step it qualifies, using the
        // same note color as the extra settings section.
        showHelpNote(
            Color(0xFF59A6FF),
            "VU meters only work in VU scale, with the exception of the pre-mix layout which can use a hybrid scale for the different meters."
        )
    }
}
