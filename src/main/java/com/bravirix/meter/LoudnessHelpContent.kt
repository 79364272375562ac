/*
 * Builds the Loudness help page as a stateless composable column of four "▸" help steps, followed
 * by two callouts in the shared blue colour. Both callouts come after the Leq step, so the gating
 * note sits apart from the Integrated Gating Mode step it refers to.
 */
package com.bravirix.meter

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
fun LoudnessHelpContent() {
    Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
        showHelpStep("▸", "Loudness (LUFS)",
            "Displays integrated, short-term, and momentary loudness for broadcast compliance and streaming normalisation targets.")
        showHelpStep("▸", "Dial Anchor",
            "Displays dialogue content percent, dialogue integrated value and dialogue loudness range value.")
        showHelpStep("▸", "Integrated Gating Mode",
            "Selects from 3 different integrated loudness relative gating modes: G10 (mostly North America), G8 (mostly Europe), and Ungated.")
        showHelpStep("▸", "Leq Mode",
            "Multi-tap switch to enable and cycle through the 3 options available: Leq(m) TASA — Leq(a) — Leq(c).")
        showHelpCallout(Color(0xFF59A6FF),
            "Absolute -70 gating is still enabled in ungated mode, but the relative gate is disabled.")
        // Each note gets its own callout rather than one combined text, so they appear as two
        // separate entries.
        showHelpCallout(Color(0xFF59A6FF),
            "Only 6 loudness metrics can be displayed at a time.")
    }
}
