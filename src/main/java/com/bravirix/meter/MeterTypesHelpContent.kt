/*
 * Builds the Meter Types help page as a stateless composable column of "▸" help steps, one for
 * each meter view and meter option, plus two blue callouts. Each callout sits directly after the
 * step it qualifies: the peak-hold reset note after LED, and the tap-for-frequency note after
 * Spectro.
 */
package com.bravirix.meter

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
fun MeterTypesHelpContent() {
    Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
        showHelpStep("▸", "LED",
            "Traditional LED-style bar graph meters for each channel. Best for tracking Peak and RMS at a glance.")
        // Placed before the Vector step, so the reset tip reads as part of the LED entry.
        showHelpCallout(Color(0xFF59A6FF), "Tap anywhere on the meter area to reset infinite peak hold values.")
        showHelpStep("▸", "Vector",
            "Combination vectorscope and LED-style bar graph meters. Best for tracking overall audio energy in the room and phase relationship errors between adjacent speaker channels.")
        showHelpStep("▸", "VU",
            "Traditional VU-style meter with calibrated ballistic response. Best for perceived loudness and analogue equipment.")
        showHelpStep("▸", "Spectro",
            "Real-time high resolution frequency spectrum analyser. Shows the distribution of energy across the audio band.")
        showHelpCallout(Color(0xFF59A6FF),
            "Tapping a problem area shows the frequency and level for fast EQ adjustments.")
        // From here on, the steps describe settings rather than meter views.
        showHelpStep("▸", "Meter Options",
            "Shows different RMS and Peak combinations.")
        showHelpStep("▸", "Meter Mode",
            "Adjusts view to selected channel configuration. Auto Format selects the meter mode based on the plugin channel information.")
        showHelpStep("▸", "Arrangement",
            "ITU or SMPTE channel arrangement for surround format display channel order.")
    }
}
