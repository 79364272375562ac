/*
 * Shows one presets step with no Column, so it lays out in whatever layout invokes the lambda.
 */
package com.bravirix.meter

import androidx.compose.runtime.Composable

internal val HelpviewPresetsSection = @Composable {
    showHelpStep(
        bulletText = "▸",
        title = "User Presets",
        description = "Save and recall different meter settings for quick studio setup."
    )
}
