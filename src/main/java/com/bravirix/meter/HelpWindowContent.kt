/*
 * Draws a two-pane help window: a fixed-width dark sidebar listing every HelpTopic, and a
 * scrolling area that shows the page for the selected topic. The selection is kept in one
 * MutableState that the caller owns. helpPage reads it and setHelpPage writes it, so clicking a
 * sidebar row changes the state and Compose redraws both the row highlight and the page body. Each
 * page body is a top-level composable lambda, picked by topic. The keyboard page gets its shortcut
 * table as key-to-description pairs.
 */
package com.bravirix.meter

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Holds no selection of its own. The caller owns the MutableState, so any other code holding the
 * same state can switch the page shown here.
 */
internal class HelpWindowContent(
    private val model: MutableState<HelpTopic>,
) {
    @Composable
    operator fun invoke() {
        // The sidebar keeps a fixed 220dp width, and the page column's weight(1f) gives it all the
        // width that is left.
        Row(
            modifier = Modifier.fillMaxSize(),
        ) {
            // Sidebar listing the help pages
            Column(
                modifier = Modifier
                    .width(220.dp)
                    .fillMaxHeight()
                    .background(Color(0xFF1C1C1E)),
            ) {
                Text(
                    text = "Help",
                    modifier = Modifier.padding(16.dp),
                    color = Color.White,
                    style = MaterialTheme.typography.titleMedium,
                )
                LazyColumn {
                    // The sidebar is built from HelpTopic.entries, so its order follows the enum
                    // declaration and each entry gets exactly one row.
                    items(HelpTopic.entries) { page ->
                        val selected = page == helpPage(model)
                        // Modifier order matters here. The outer padding leaves an 8dp gap that
                        // cannot be clicked, clip before background rounds the highlight, and the
                        // inner padding after clickable makes the whole padded label area react to
                        // taps.
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 8.dp, vertical = 2.dp)
                                .clip(RoundedCornerShape(8.dp))
                                .background(
                                    if (selected) {
                                        // The selected row gets a 20% alpha tint of the theme's
                                        // primary colour. Its text at 70 uses the full primary
                                        // colour, so label and background stay distinct.
                                        MaterialTheme.colorScheme.primary.copy(alpha = 0.2f)
                                    } else {
                                        Color.Transparent
                                    },
                                ).clickable { setHelpPage(model, page) }
                                .padding(horizontal = 12.dp, vertical = 8.dp),
                        ) {
                            Text(
                                text = page.label(),
                                color = if (selected) {
                                    MaterialTheme.colorScheme.primary
                                } else {
                                    Color.White
                                },
                            )
                        }
                    }
                }
            }
            // Content of the selected help page
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .verticalScroll(rememberScrollState())
                    .padding(28.dp),
            ) {
                // The when has no else branch, so adding an HelpTopic entry stops this from
                // compiling until the new page gets a help function here.
                when (helpPage(model)) {
                    // Because helpPage is read here too, changing the selection swaps the
                    // composable in this column while the sidebar stays composed.
                    HelpTopic.DISPLAY -> showMeterDisplayHelp()
                    HelpTopic.PEAK -> showMeterPeakHelp()
                    HelpTopic.LOUDNESS -> showMeterLoudnessHelp()
                    HelpTopic.METER_MODES -> showMeterModesHelp()
                    HelpTopic.HISTOGRAM -> showHistogramHelp()
                    HelpTopic.CONNECTION -> showConnectionHelp()
                    HelpTopic.PRESETS -> showMeterPresetsHelp()
                    HelpTopic.UTIL -> showMeterUtilHelp()
                    HelpTopic.KEYBOARD -> showKeyboardHelp()
                }
            }
        }
    }
}

/** The selected help page, read by the sidebar and the page area. */
fun helpPage(model: MutableState<HelpTopic>): HelpTopic = model.value

/** Selects a help page; ActionCallback calls it too. */
fun setHelpPage(model: MutableState<HelpTopic>, page: HelpTopic) {
    // Changing the value through the shared state is enough to redraw. Nothing else is notified.
    model.value = page
}

// The body of each help page; HelpSectionComposables holds the same ones.
internal val showMeterDisplayHelp = @Composable { HelpviewPhaseSection() }
/**
 * These are values rather than functions, and each holds a composable lambda. The when calls them
 * like functions.
 */
internal val showMeterPeakHelp = @Composable { HelpviewPeakSection() }
internal val showMeterLoudnessHelp = @Composable { LoudnessHelpContent() }
internal val showMeterModesHelp = @Composable { MeterTypesHelpContent() }
internal val showHistogramHelp = @Composable { HistogramHelpContent() }
internal val showConnectionHelp = @Composable { ConnectionHelpContent() }
internal val showMeterPresetsHelp = @Composable { HelpviewPresetsSection() }
internal val showMeterUtilHelp = @Composable { HelpviewExtraSettingsSection() }
/**
 * The pairs are passed to KeyboardHelpContent in the order written. The list is built again each
 * time this lambda runs.
 */
internal val showKeyboardHelp = @Composable {
    KeyboardHelpContent(
        listOf(
            "P" to "Open / close Preferences",
            "C" to "Connect window",
            "H" to "Help window",
            "S" to "Spectro window",
            "Esc" to "Return to prev view",
            "Space / Tap" to "Reset all peak hold values",
        )
    )
}
