package com.bravirix.meter

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// UI surfaces (selector + preview) for spectrum gradients.

private fun resetStateFlag(): MutableState<Boolean> {
    return mutableStateOf(false)
}

private fun setFlagValue(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * The value argument is ignored; the flag is always set to false.
 */
fun resetFlag(state: MutableState<Boolean>, value: Boolean) {
    setFlagValue(state, false)
}

private fun enableFlag(state: MutableState<Boolean>) {
    setFlagValue(state, true)
}

private fun disableFlag(state: MutableState<Boolean>) {
    setFlagValue(state, false)
}

// A defaulted modifier falls back to the plain empty Modifier.
@Composable
private fun Preview(spectrumGradient: SpectrumGradient, modifier: Modifier = Modifier) {
    // Full-width 60dp strip with 8dp rounded corners, filled with the gradient's brush.
    Box(
        modifier.fillMaxWidth().height(60.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(spectrumGradient.brush())
    )
}

@Composable
fun spectrumGradientPicker(modifier: Modifier = Modifier) {
    val prefs = ChannelPrefs.getInstance()

    // Remembered "menu expanded" flag
    val showStops = remember { resetStateFlag() }

    // Column: 16dp padding, 16dp spacing between children
    val columnModifier = modifier.padding(16.dp)
    // 16dp vertical spacing between column children.
    Column(columnModifier, verticalArrangement = Arrangement.spacedBy(16.dp)) {
        // Row: label and dropdown, vertically centered, 8dp spacing
        val rowAlignment = Alignment.CenterVertically
        val rowSpacing = Arrangement.spacedBy(8.dp)
        Row(horizontalArrangement = rowSpacing, verticalAlignment = rowAlignment) {
            val labelWeight = FontWeight.Normal
            Text("Gradient:", color = Color.White, fontWeight = labelWeight)

            // Box holding the dropdown anchor and its menu
            Box {
                val anchorBase = Modifier.width(200.dp).clip(RoundedCornerShape(8.dp))
                // Anchor background uses the base colour at 8% alpha.
                val anchorBackground = anchorBase.background(Color.White.copy(alpha = 0.08f))

                // Remembered click handler that opens the menu
                // Open handler is remembered so the clickable modifier receives the same lambda each
                // recomposition.
                val openMenu = remember {
                    val onOpen: () -> Unit = { enableFlag(showStops) }
                    onOpen
                }

                // 12dp horizontal and 8dp vertical padding around the clickable anchor.
                val anchorModifier = anchorBackground.clickable(onClick = openMenu).padding(12.dp, 8.dp)
                // Label and icon are pushed apart by the arrangement and vertically centred.
                Row(anchorModifier, Arrangement.SpaceEvenly, Alignment.CenterVertically) {
                    Text(ChannelPrefs.currentGradient().label(), color = Color.White)
                    val dropIcon = Icons.Filled.ArrowDropDown
                    // Drop icon tinted with the base colour at 70% alpha.
                    Icon(dropIcon, null, tint = Color.White.copy(alpha = 0.7f))
                    // Closes the anchor row; the menu below is a sibling inside the box.
                }

                // Reads the flag during composition, so toggling it recomposes the menu.
                val expanded = showStops.value

                // Remembered dismiss handler that closes the menu
                val closeMenu = remember {
                    val onDismiss: () -> Unit = { disableFlag(showStops) }
                    onDismiss
                }

                // The dropdown shows only while expanded is true; dismiss sets the flag back to false.
                DropdownMenu(expanded, closeMenu) {
                    with(SpectrumStopsContent(prefs, showStops)) { invoke() }
                }
                // First closes the box, second closes the row.
            }
        }

        // Preview sits below the row inside the column at 60dp height with 8dp corners.
        Preview(
            ChannelPrefs.currentGradient(),
            Modifier.height(60.dp).clip(RoundedCornerShape(8.dp)),
        )
        // Closes the outer column.
    }
}

/** The settings, under the name the spectrum files use for them. */
typealias ChannelPrefs = AppSettings
