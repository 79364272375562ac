/*
 * Builds the Histogram help page as a stateless composable column of help steps, each with a "▸"
 * marker, a title and a body. Callouts sit directly after the steps they qualify. The first
 * callout follows the opening steps because it states when the histogram option is shown. The
 * orange callout follows the MTC step as a caution about hosts.
 */
package com.bravirix.meter

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
fun HistogramHelpContent() {
    // Uses the same 16 dp gap as the other help pages, so the pages look alike when the user
    // switches between them.
    Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
        showHelpStep("▸", "The histogram",
            "Displays integrated loudness over time as a continuous line graph. The blue line tracks EBU R128 integrated loudness, and the green line tracks the ATSC A/85 dialogue anchor level. The horizontal axis represents time; the vertical axis is LUFS.")
        showHelpStep("▸", "Opening the Histogram",
            "Tap the chart icon (top right of the loudness panel) to switch to histogram view. Swipe right on the tablet meter app to open it directly. Tap the back arrow or swipe left to return to your previous view.")
        // 0xFF59A6FF is the colour shared with the informational callouts on the other help pages.
        showHelpCallout(Color(0xFF59A6FF),
            "The histogram requires EBU R128 or Dialogue Anchor loudness to be enabled in preferences. If neither is active, the histogram option is hidden.")
        // The 3, 8 and 50 minute ranges and the 3 hour limit are literal text, not taken from any
        // setting, so they must be edited here if the selector changes.
        showHelpStep("▸", "Time Range",
            "Use the Time Range selector to zoom the view between 3, 8, 50 minutes or adaptive up to 3 hours. Auto mode expands the window as new data arrives. The playhead cursor shows the current transport position in real time.")
        showHelpStep("▸", "Target and Zone",
            "The dashed target line shows your selected loudness target (e.g. −23 LUFS for EBU R128, −27 LUFS for Netflix). The shaded zone around it represents the tolerance band (±1, ±2, or ±3 LU). Both are set in the Loudness preferences panel.")
        showHelpStep("▸", "Timeline Sync",
            "The histogram advances in sync with the DAW transport. Overdubbed regions are automatically updated — if you re-record a section, the old loudness data for that region is replaced.")
        showHelpStep("▸", "Syncing the Histogram",
            "The Meter app and the plugin histogram can get out of sync over time during overdubs. The refresh button re-downloads the plugin buffer.")
        showHelpStep("▸", "Capture App — MTC Sync",
            "When using the standalone capture app with MIDI Timecode enabled, the histogram will use MTC position as its timeline reference. Transport must be running and MTC must be valid for histogram data to accumulate. Without a positional reference, the app sends raw momentary values instead.")
        // This is the only callout on these pages given 0xFFFFA500, which sets it apart from the
        // blue tip callouts as a caution.
        showHelpCallout(Color(0xFFFFA500),
            "Hosts that stop reporting the playhead position during audio playback (such as iZotope RX Editor) will show gaps in the histogram during those periods. This is a host limitation and cannot be worked around.")
        // Placed last, so the page ends with how all accumulated history, including the histogram,
        // is cleared.
        showHelpStep("▸", "Resetting the Histogram",
            "Tapping the loudness reset button (the metrics row in the loudness panel) sends a reset command to the plugin, which clears all accumulated loudness history including the histogram. The display resets immediately on both the plugin and the remote meter.")
    }
}
