/*
 * Builds a Compose panel for managing named presets held by the AppSettings singleton. The user
 * picks a row, then loads or deletes that preset, or types a name and saves one. The picked row
 * and the typed name live in remembered state local to the panel. The preset list and the active
 * preset name are read from settings each time the panel composes. The private helpers at the end
 * wrap Row, Box, Button and OutlinedTextField with the spacing and colours the panel uses.
 */
package com.bravirix.meter

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconToggleButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Composable
fun PresetManagerView(modifier: Modifier = Modifier) {
    val settings = AppSettings.getInstance()
    // Null means no row is picked, which disables both Load and Delete; remember keeps the pick
    // and the typed name across recompositions.
    val selectedPreset = remember { mutableStateOf<String?>(null) }
    val saveName = remember { mutableStateOf("") }
    // Read directly on each composition rather than remembered, so a save or delete shows up the
    // next time this panel recomposes.
    val presets = settings.getPresetNames()
    val activePreset = settings.lastPresetName

    ToolButton {
        Column(
            modifier = modifier
                .fillMaxWidth()
                .background(
                    MaterialTheme.colorScheme.surface,
                    RoundedCornerShape(12.dp)
                )
                .padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text(
                text = "Recall channel preset",
                color = MaterialTheme.colorScheme.onSurface
            )
            // With no stored presets, a hint replaces the row list.
            if (presets.isEmpty()) {
                Text(
                    text = "Save a preset to recall it later.",
                    color = MaterialTheme.colorScheme.onSurface
                )
            } else {
                // Tapping a row only changes the selection and loads nothing; the selected and
                // active flags are worked out separately, so one row can carry both.
                presets.forEach { preset ->
                    val isActive = preset == activePreset
                    PresetNameRow(
                        name = preset,
                        isSelected = preset == selectedPreset.value,
                        isActive = isActive,
                        onClick = { selectedPreset.value = preset }
                    )
                }
            }
            ControlRow {
                HorizontalGroup(
                    alignment = Alignment.CenterVertically,
                    spacing = 6.dp
                ) {
                    // Save is marked as suggested while the trimmed name is nonblank, matching that
                    // savePresetName ignores a blank name.
                    val isSuggested = saveName.value.trim().isNotEmpty()
                    // On click, savePresetName trims the name, ignores it if blank, then selects
                    // the new preset and clears the text field.
                    ActionButton(
                        label = "Save",
                        isSuggested = isSuggested,
                        isDestructive = false,
                        modifier = Modifier,
                        onClick = {
                            savePresetName(settings, saveName, selectedPreset)
                        }
                    )
                    // A weight of 2f lets the name field take the spare width of the row, with at
                    // least 70dp.
                    ControlPad(span = 2f, spacing = 6.dp) {
                        NameInputBox(
                            prompt = "New preset name",
                            width = 70.dp,
                            value = saveName.value,
                            readOnly = false,
                            onValueChange = { saveName.value = it }
                        )
                    }
                }
            }
            ControlRow {
                HorizontalGroup(
                    alignment = Alignment.CenterVertically,
                    spacing = 6.dp
                ) {
                    // Reading selectedPreset.value here subscribes this content to it, so each
                    // change of selection rebuilds the Load handler with the current name; the
                    // null check inside the handler also gives a non-null String.
                    val selectedName = selectedPreset.value
                    ActionButton(
                        label = "Load",
                        isSuggested = false,
                        isDestructive = false,
                        modifier = Modifier,
                        enabled = selectedName != null,
                        onClick = {
                            if (selectedName != null) {
                                // The preset is loaded before the channel labels are set; when the
                                // preset has no stored channel names (null), the default names are
                                // used instead.
                                settings.loadPreset(selectedName)
                                settings.setChannelLabels(
                                    settings.getChannelNamesForPreset(selectedName)
                                        ?: settings.getDefaultChannelNames()
                                )
                            }
                        }
                    )
                    // Same value as selectedName, read again for the Delete handler.
                    val selectedNameAgain = selectedPreset.value
                    ActionButton(
                        label = "Delete",
                        isSuggested = false,
                        isDestructive = true,
                        modifier = Modifier,
                        enabled = selectedNameAgain != null,
                        onClick = {
                            if (selectedNameAgain != null) {
                                settings.deletePreset(selectedNameAgain)
                                // Clear the active marker only when the deleted preset is the active
                                // one, so no row keeps showing the check mark for a preset that no
                                // longer exists.
                                if (settings.lastPresetName == selectedNameAgain) {
                                    settings.setLastPresetName("")
                                }
                                // Clearing the selection after a delete disables Load and Delete
                                // until another row is picked.
                                selectedPreset.value = null
                            }
                        }
                    )
                }
            }
        }
    }
}

/**
 * Draws one preset as a full-width flat button: the active preset gets a translucent white fill
 * and a check icon, and the selected preset gets its text in the primary colour.
 */
@Composable
internal fun PresetNameRow(
    name: String,
    isSelected: Boolean,
    isActive: Boolean,
    onClick: () -> Unit
) {
    // A transparent container together with null elevation makes rows that are not active look
    // like plain text.
    val background = if (isActive) {
        Color.White.copy(alpha = 0.35f)
    } else {
        Color.Transparent
    }

    Button(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(8.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = background,
            contentColor = MaterialTheme.colorScheme.onSurface
        ),
        elevation = null
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = name,
                color = if (isSelected) MaterialTheme.colorScheme.primary else Color.Unspecified
            )
            if (isActive) {
                Icon(
                    Icons.Default.Check,
                    contentDescription = "Current preset",
                    tint = MaterialTheme.colorScheme.onSurface
                )
            }
        }
    }
}

/**
 * Stores a preset under the typed name. For example, "  Live  " is saved as "Live", "Live" becomes
 * the selected row and the field empties. A name that is blank after trimming returns at once,
 * leaving both states as they were.
 */
fun savePresetName(
    settings: AppSettings,
    saveName: MutableState<String>,
    selectedPreset: MutableState<String?>
) {
    val name = saveName.value.trim()
    if (name.isEmpty()) {
        return
    }

    // The selection moves to the new name only after the save call returns, so the highlighted row
    // refers to a preset that was just written.
    savePreset(settings, name)
    selectedPreset.value = name
    saveName.value = ""
}

/** Holds a panel's content (the preset panel's, the connection cell's). */
@Composable
fun ToolButton(modifier: Modifier = Modifier, content: @Composable () -> Unit) = Box(modifier) { content() }

/** A tool button that switches the flag it is handed (ToolButtonLambda's shared state) on and off. */
@Composable
fun ToolButton(state: MutableState<Boolean>) = IconToggleButton(state.value, { state.value = it }) { Icon(Icons.Filled.Build, "Tools") }

/**
 * Stretches the row to the panel's full width so the buttons inside line up with the preset rows
 * above.
 */
@Composable
private fun ControlRow(content: @Composable () -> Unit) = Row(Modifier.fillMaxWidth()) { content() }

/**
 * Puts the given gap between children and aligns them vertically, with a receiver so children can
 * use weight.
 */
@Composable
private fun HorizontalGroup(alignment: Alignment.Vertical, spacing: Dp, content: @Composable RowScope.() -> Unit) =
    Row(verticalAlignment = alignment, horizontalArrangement = Arrangement.spacedBy(spacing), content = content)

/** Error colour when destructive, primary when suggested, the plain container colour otherwise. */
@Composable
private fun ActionButton(
    label: String, isSuggested: Boolean, isDestructive: Boolean, modifier: Modifier, enabled: Boolean = true, onClick: () -> Unit
) {
    val scheme = MaterialTheme.colorScheme
    // Destructive is checked first, so a button that is both destructive and suggested shows the
    // error colour.
    val color = if (isDestructive) scheme.error else if (isSuggested) scheme.primary else scheme.secondaryContainer
    Button(onClick, modifier, enabled, colors = ButtonDefaults.buttonColors(containerColor = color)) { Text(label) }
}

/**
 * Only usable inside a Row. The span is a layout weight, and the start padding sets the gap from
 * the previous child.
 */
@Composable
private fun RowScope.ControlPad(span: Float, spacing: Dp, content: @Composable () -> Unit) =
    Box(Modifier.weight(span).padding(start = spacing)) { content() }

/**
 * A single-line field. widthIn sets only a minimum, so the field can grow past the given width
 * when the layout allows.
 */
@Composable
private fun NameInputBox(prompt: String, width: Dp, value: String, readOnly: Boolean, onValueChange: (String) -> Unit) =
    OutlinedTextField(value, onValueChange, Modifier.widthIn(min = width), readOnly = readOnly, singleLine = true,
        placeholder = { Text(prompt) })
