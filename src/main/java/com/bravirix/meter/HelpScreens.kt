/*
 * Builds a scrollable help screen in Jetpack Compose, where a remembered topic selection drives a
 * row of toggle chips and decides whether the keyboard section is shown. Each section wraps
 * numbered HelpStep rows and tinted HelpCallout boxes in a titled HelpPage column. When the screen
 * first enters composition, it reports the opening once to AppController through a
 * DisposableEffect. Public show* wrappers let callers elsewhere use the private step and callout
 * forms. The file also holds a JSON string lookup and a holder of snapshot state for scale
 * anchors.
 */
@file:JvmName("HelpviewKt")

package com.bravirix.meter

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

/**
 * Help screen views for UDP Audio Meter.
 */

@Composable
fun HelpWindowView(modifier: Modifier = Modifier) {
    // The selection is remembered, so it survives recomposition but goes back to KEYBOARD whenever
    // this view leaves composition and later re-enters it.
    var helpTopic by remember { mutableStateOf(HelpTopic.KEYBOARD) }
    // Because the key is Unit, the effect runs once when the view enters composition and not on
    // each recomposition; the dispose block is empty, so nothing is reported when the view closes.
    DisposableEffect(Unit) {
        AppController.onHelpWindowOpened()
        onDispose { }
    }
    // A fixed dark gray fills the whole area given by the caller's modifier, whatever the theme's
    // surface color is.
    Surface(
        modifier = modifier.fillMaxSize(),
        color = Color.DarkGray,
    ) {
        // The scroll modifier comes before padding, so the 24 dp inset scrolls with the content
        // instead of staying pinned at the edges.
        Column(
            modifier = Modifier
                .verticalScroll(rememberScrollState())
                .fillMaxWidth()
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(24.dp),
        ) {
            // Title bar with mode toggles
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) gives the title all the width the chip row leaves free, which pushes
                // the chips to the right end of the bar.
                Text(
                    text = "udp audio meter - about",
                    fontSize = 32.sp,
                    fontFamily = FontFamily.Monospace,
                    modifier = Modifier.weight(1f),
                )
                Row(
                    modifier = Modifier.padding(end = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // One chip is drawn per enum entry, in declaration order; tapping a chip
                    // writes its topic into helpTopic, which recomposes both the chips and the
                    // body below.
                    HelpTopic.entries.forEach { topic ->
                        Box(
                            modifier = Modifier
                                .background(
                                    color = if (helpTopic == topic) {
                                        // Only the chip equal to the current selection gets this
                                        // highlight, so exactly one chip is lit at a time.
                                        Color(0xFF20E3B2)
                                    } else {
                                        Color(0xFF374151)
                                    },
                                    shape = RoundedCornerShape(8.dp),
                                )
                                .clickable { helpTopic = topic }
                                .padding(horizontal = 12.dp, vertical = 6.dp),
                        ) {
                            // The label is the enum constant's declared name, so renaming a
                            // constant changes the visible chip text.
                            Text(
                                text = topic.name,
                                fontSize = 10.sp,
                                color = Color(0xFFFFFFFF),
                            )
                        }
                    }
                }
            }
            // Only the keyboard section reads the selection: picking any other topic hides it,
            // while every section below is drawn for every topic.
            if (helpTopic == HelpTopic.KEYBOARD) {
                KeyboardHelpView()
            }
            ConnectionHelpView()
            MeterModesHelpView()
            HistogramHelpView()
            MeterLoudnessHelpView()
            MeterDisplayHelpView()
            MeterPeakHelpView()
            MeterPresetsHelpView()
            MeterUtilHelpView()
        }
    }
}

@Composable
private fun HelpPage(
    title: String,
    content: @Composable () -> Unit,
) {
    // The caller's content runs inside this Column, so several items emitted by one lambda stack
    // vertically 20 dp apart under the title.
    Column(
        verticalArrangement = Arrangement.spacedBy(20.dp),
    ) {
        Text(
            text = title,
            modifier = Modifier.padding(bottom = 4.dp),
            fontWeight = FontWeight.Medium,
            style = MaterialTheme.typography.titleLarge,
        )
        content()
    }
}

@Composable
private fun HelpStep(
    stepNumber: String,
    stepTitle: String,
    stepDescription: String,
) {
    // Lays the number beside a column holding the title over a smaller, dimmer description.
    Row(
        horizontalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // The fixed 24 dp width keeps the title columns of consecutive steps lined up even when
        // the number strings differ in length.
        Text(
            text = stepNumber,
            modifier = Modifier.width(24.dp),
            color = MaterialTheme.colorScheme.primary,
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.Justify,
        )
        Column {
            Text(
                text = stepTitle,
                fontWeight = FontWeight.Normal,
            )
            Text(
                text = stepDescription,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 13.sp,
            )
        }
    }
}

// The step, callout and note forms the help bodies (ConnectionHelpContent, Helpview*Section ...) call.
@Composable
fun showHelpStep(bulletText: String, title: String, description: String) = HelpStep(bulletText, title, description)

/**
 * Together with showHelpStep and showHelpNote, this is the public way to reach the private step
 * and callout composables from outside the file.
 */
@Composable
fun showHelpCallout(accentColor: Color, text: String) = HelpCallout(accentColor, text)

/**
 * This goes through the same HelpCallout as showHelpCallout, so a note and a callout with equal
 * arguments look identical.
 */
@Composable
fun showHelpNote(accentColor: Color, text: String) = HelpCallout(accentColor, text)

@Composable
private fun HelpCallout(
    accentColor: Color,
    text: String,
) {
    // The background comes before padding so the tint fills behind the 12 dp inset; copy(alpha =
    // 0.08f) draws the accent at 8% opacity whatever alpha the caller passed.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(accentColor.copy(alpha = 0.08f), RoundedCornerShape(8.dp))
            .padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // contentDescription is null, so accessibility services treat the icon as decorative and
        // read only the text.
        Icon(
            imageVector = Icons.Default.Info,
            contentDescription = null,
            modifier = Modifier.padding(top = 1.dp),
            tint = accentColor,
        )
        Text(
            text = text,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 13.sp,
        )
    }
}

// ─────────────────────────────────────────────
// Connection Setup Help
// ─────────────────────────────────────────────
@Composable
private fun ConnectionHelpView() {
        // Its callout takes the theme's primary color as its accent, so it follows the active
        // color scheme.
        HelpPage(
            title = "Connection Setup",
            content = {
                HelpStep("1", "Enter the UDP port", "Use the same port the audio source sends to.")
                HelpStep("2", "Connect", "Open the Connect window and start listening.")
                HelpCallout(MaterialTheme.colorScheme.primary, "Check the firewall if no packets arrive.")
            },
        )
}

@Composable
private fun MeterModesHelpView() {
        // Like the other single-step sections below, it differs only in its title and the strings
        // of one HelpStep.
        HelpPage(
            title = "Meter Style",
            content = {
                HelpStep("1", "Choose a meter style", "Pick the meter style in Preferences.")
            },
        )
}

@Composable
private fun HistogramHelpView() {
        HelpPage(
            title = "Loudness Histogram",
            content = {
                HelpStep("1", "Read the histogram", "Shows how often each loudness level occurred.")
            },
        )
}

@Composable
private fun MeterLoudnessHelpView() {
        HelpPage(
            title = "Loudness",
            content = {
                HelpStep("1", "Loudness values", "Shows the measured loudness of the incoming audio.")
            },
        )
}

@Composable
private fun MeterDisplayHelpView() {
        HelpPage(
            title = "Display Options",
            content = {
                HelpStep("1", "Change the display", "Adjust how the meters are drawn in Preferences.")
            },
        )
}

@Composable
private fun MeterPeakHelpView() {
        // This text repeats the Space / Tap entry from the shortcut list in KeyboardHelpView, so
        // changing one means changing the other to keep them in step.
        HelpPage(
            title = "Peak and Scale",
            content = {
                HelpStep("1", "Reset peak hold", "Press Space or tap to reset all peak hold values.")
            },
        )
}

@Composable
private fun MeterPresetsHelpView() {
        HelpPage(
            title = "User Presets",
            content = {
                HelpStep("1", "Save a preset", "Store the current settings as a user preset.")
            },
        )
}

@Composable
private fun MeterUtilHelpView() {
        // This is the last section HelpWindowView stacks, so it always appears at the bottom of
        // the scroll.
        HelpPage(
            title = "Utility",
            content = {
                HelpStep("1", "Utility tools", "Extra tools for working with the meter.")
            },
        )
}

@Composable
private fun KeyboardHelpView() {
        // The pairs are shown in list order; the list is not remembered, so it is rebuilt on each
        // recomposition of this view.
        val shortcuts = listOf(
            "P" to "Open / close Preferences",
            "C" to "Connect window",
            "H" to "Help window",
            "S" to "Spectro window",
            "Esc" to "Return to prev view",
            "⌘ N" to "Bring main window to front",
            "Space / Tap" to "Reset all peak hold values",
            "⌘ Q" to "Quit UDP Audio Meter",
            "⌘ W" to "Hide window (app keeps running)"
        )
        HelpPage(
            title = "Keyboard Shortcuts",
            content = {
                shortcuts.forEach { (key, action) ->
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(14.dp),
                    ) {
                        // The fixed 120 dp key column keeps every action starting at the same
                        // horizontal position, whatever the key text's length.
                        Text(
                            text = key,
                            modifier = Modifier.width(120.dp),
                        )
                        Text(text = action)
                    }
                }
            },
        )
}

// Returns the string stored under key, or null when the key is missing or holds JSON null.
fun getNonEmptyValue(json: JSONObject, key: String): String? {
    // has() is true even for a key set to JSON null, so the second test is what sends that case to
    // null; a number such as {"port": 5000} comes back as "5000" because optString converts
    // non-string values.
    return if (json.has(key) && !JSONObject.NULL.equals(json.opt(key))) {
        json.optString(key, "")
    } else {
        null
    }
}

// Observable state: a snapshot collection, an optional layout object and a selected index.
open class MeterScaleAnchors {
    /**
     * Because these are snapshot state, puts and removes on the map and assignments to the two
     * properties below recompose any composable that reads them.
     */
    val labels: SnapshotStateMap<Int, LayoutCoordinates> = mutableStateMapOf()
    /**
     * Starts as null until some caller assigns a layout.
     */
    var hostCoordinates: LayoutCoordinates? by mutableStateOf(null)
    /**
     * mutableIntStateOf holds a primitive int without boxing; it starts at 0.
     */
    var revision by mutableIntStateOf(0)
}

// Told by HelpWindowView when the help window opens; it only logs the event.
internal object AppController {
    fun onHelpWindowOpened() = MeterState.log("Help window opened")
}
