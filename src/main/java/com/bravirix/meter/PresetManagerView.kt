/*
 * Renders the user preset manager screen: a header with the preset count, a single-line name
 * field, either an empty message or a lazy list of presets, and apply, save and delete buttons.
 * The view keeps no state of its own. The typed name and the selected preset live in MutableState
 * objects passed in, and are read and written through PresetManagerState, so a change recomposes
 * whatever reads them. Button actions read the selection when clicked and pass persistence to
 * functions that take AppSettings, such as loadPreset, savePresetName and deletePreset. List rows
 * are drawn by PresetListItem, which shares the same selection state.
 */
package com.bravirix.meter

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.Unit

internal class PresetManagerView {
    private val modifier: Modifier

    private val presets: SnapshotStateList<String>

    /**
     * May be null; the list turns null into an empty string for each row, and a change to it
     * rebuilds the list content lambda.
     */
    private val presetName: String?

    private val nameState: MutableState<String>

    /**
     * Name of the selected preset, or null when none; null disables the apply and delete buttons.
     */
    private val selectedState: MutableState<String?>

    /**
     * Passed to every persisting call, and the only key of the remembered button lambdas.
     */
    private val store: AppSettings

    constructor(
        modifier: Modifier,
        presets: SnapshotStateList<String>,
        presetName: String?,
        nameState: MutableState<String>,
        selectedState: MutableState<String?>,
        store: AppSettings
    ) {
        this.modifier = modifier
        this.presets = presets
        this.presetName = presetName
        this.nameState = nameState
        this.selectedState = selectedState
        this.store = store
    }

    /**
     * Reads presets, nameState and selectedState during composition, so a change to any of them
     * recomposes the parts that use them.
     */
    @Composable
    public operator fun invoke(): Unit {
        // Outer column: header, name field, preset list and action buttons
        val columnModifier = modifier.fillMaxSize()
        Column(modifier = columnModifier) {

            // Header row: icon, title and preset count
            val headerModifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp)
            Row(modifier = headerModifier, verticalAlignment = Alignment.CenterVertically) {
                val headerIcon = Icons.Filled.Person
                Icon(headerIcon, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
                Spacer(Modifier.padding(start = 4.dp))
                Text("User Presets",
                    style = MaterialTheme.typography.titleMedium)
                // Takes all spare width, pushing the count text to the right edge of the header.
                Spacer(Modifier.weight(1f))
                // With three presets this reads "3 saved"; reading presets.size here makes the
                // header follow list changes.
                val countText = "${presets.size} saved"
                val countStyle = MaterialTheme.typography.labelMedium
                Text(countText, color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = countStyle)
            }
            HorizontalDivider()

            // Name input row
            val nameRowModifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp)
            Row(modifier = nameRowModifier) {
                val currentName = PresetManagerState.getPresetName(nameState)
                val fieldStyle = TextStyle(fontSize = 13.sp)
                // Writes the field's focus into fieldFocused each time it gains or loses focus.
                val fieldModifier = Modifier.fillMaxWidth().onFocusChanged { fieldFocused.value = it.isFocused }
                val fieldColors = preferenceTextFieldColors()
                // Remembered with no key, so one callback serves this composition for its whole
                // life; each keystroke goes into nameState, which comes back as currentName on the
                // next recomposition.
                val onNameChange: Function1<String, Unit> = remember {
                    val created: Function1<String, Unit> = { value: String -> updateName(nameState, value) }
                    created
                }
                OutlinedTextField(currentName, onNameChange, modifier = fieldModifier, textStyle = fieldStyle,
                    placeholder = PresetManagerLambdas.namePlaceholder(), singleLine = true,
                    colors = fieldColors)
            }
            HorizontalDivider()

            // Both branches take weight 1f, so the message or the list fills the height left over
            // and the button row stays at the bottom.
            if (presets.isEmpty()) {
                val boxModifier = Modifier.weight(1f).fillMaxWidth()
                Box(modifier = boxModifier, contentAlignment = Alignment.Center) {
                    val emptyStyle = MaterialTheme.typography.bodyMedium
                    Text("No presets saved yet", color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = emptyStyle)
                }
            } else {
                val listModifier = Modifier.weight(1f)
                // Rebuilt only when the presets object or presetName changes; the item count and
                // contents are still read from presets each time the lambda runs.
                val listContent: Function1<LazyListScope, Unit> = remember(presets, presetName) {
                    val created: Function1<LazyListScope, Unit> = { scope: LazyListScope ->
                        showPresetList(presets, presetName, selectedState, scope)
                    }
                    created
                }
                LazyColumn(modifier = listModifier, content = listContent)
            }
            HorizontalDivider()

            // Action buttons row
            val buttonRowModifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp)
            val buttonArrangement = Arrangement.SpaceEvenly as Arrangement.Horizontal
            Row(modifier = buttonRowModifier, horizontalArrangement = buttonArrangement) {

                // Keyed on store only; selectedState is read inside the lambda when it runs, not when
                // it is built.
                // A fresh lambda is stored when store changed or nothing is remembered yet; otherwise
                // the remembered one is reused.
                val onApply: Function0<Unit> = remember(store) {
                    val created: Function0<Unit> = { savePreset(selectedState, store) }
                    created
                }
                // With selectedState null the apply button is shown but disabled.
                val applyEnabled = PresetManagerState.getSelectedPreset(selectedState) != null
                TextButton(onApply, enabled = applyEnabled,
                    content = PresetManagerLambdas.applyButtonContent())

                val onSave: Function0<Unit> = remember(store) {
                    val created: Function0<Unit> = { renamePreset(selectedState, nameState, store) }
                    created
                }
                // Enabled by a name that is not blank or by a selection; a name of three spaces
                // with nothing selected leaves it disabled.
                val saveEnabled = PresetManagerState.getPresetName(nameState).trim().isNotEmpty()
                    || PresetManagerState.getSelectedPreset(selectedState) != null
                TextButton(onSave, enabled = saveEnabled,
                    content = PresetManagerLambdas.saveButtonContent())

                val onDelete: Function0<Unit> = remember(store) {
                    val created: Function0<Unit> = { deletePreset(selectedState, store) }
                    created
                }
                val deleteEnabled = PresetManagerState.getSelectedPreset(selectedState) != null
                // Text button colors with the error color as content color
                val errorColor = MaterialTheme.colorScheme.error
                // Unspecified entries make the copy keep the default text-button values, so only
                // the enabled content color changes.
                val unspecifiedContainer = Color.Unspecified
                val unspecifiedDisabledContainer = Color.Unspecified
                val unspecifiedDisabledContent = Color.Unspecified
                val deleteColors = ButtonDefaults.textButtonColors()
                    .copy(unspecifiedContainer, errorColor, unspecifiedDisabledContainer, unspecifiedDisabledContent)
                TextButton(onDelete, enabled = deleteEnabled, colors = deleteColors,
                    content = PresetManagerLambdas.deleteButtonContent())
            }
        }
    }

    private fun updateName(nameState: MutableState<String>, value: String): Unit {
        PresetManagerState.setPresetName(nameState, value)
    }

    /**
     * Apply action: looks up the selection at click time and loads that preset from store through
     * loadPreset; with no selection it does nothing.
     */
    private fun savePreset(selectedState: MutableState<String?>, store: AppSettings): Unit {
        val selected = PresetManagerState.getSelectedPreset(selectedState)
        if (selected != null) {
            loadPreset(store, selected)
        }
    }

    /**
     * Save action: a selected preset's name first overwrites whatever is typed, then
     * savePresetName gets both states. It therefore sees the selected name in nameState, or the
     * typed name when nothing is selected. The copy has to come before the save for this to hold.
     */
    private fun renamePreset(selectedState: MutableState<String?>, nameState: MutableState<String>, store: AppSettings): Unit {
        val selected = PresetManagerState.getSelectedPreset(selectedState)
        if (selected != null) {
            PresetManagerState.setPresetName(nameState, selected)
        }
        PresetManagerState.saveNamedPreset(store, nameState, selectedState)
    }

    /**
     * Delete action: removes the selected preset from store, then clears the selection, which
     * disables apply and delete. The name is read before the clear because the removal needs it.
     */
    private fun deletePreset(selectedState: MutableState<String?>, store: AppSettings): Unit {
        val selected = PresetManagerState.getSelectedPreset(selectedState)
        if (selected != null) {
            // Qualified to call the package-level deletePreset, not this class's private method of
            // the same name.
            com.bravirix.meter.deletePreset(store, selected)
            PresetManagerState.setSelectedPreset(selectedState, null)
        }
    }

    /**
     * Adds one lazy item per preset with a null key, so items are keyed by position, and each item
     * delegates to PresetListItem with presetName defaulted to an empty string.
     */
    private fun showPresetList(
        presets: SnapshotStateList<String>,
        presetName: String?,
        selectedState: MutableState<String?>,
        scope: LazyListScope
    ): Unit {
        // IndexedListMapper passes presets[index] to this function, which returns null, so every
        // item has the same null content type.
        val contentType: Function1<Any?, Any?> = NullResultFunction.INSTANCE
        scope.items(presets.size, null, IndexedListMapper(contentType, presets),
            { index -> PresetListItem(presets, presetName.orEmpty(), selectedState)(this, index) })
    }
}

/** Reads and writes the preset manager's name field and selection. */
internal object PresetManagerState {
    /**
     * Thin accessors over the passed MutableState values; writes through the setters recompose
     * readers such as the buttons' enabled checks.
     */
    fun getPresetName(nameState: MutableState<String>): String = nameState.value
    fun setPresetName(nameState: MutableState<String>, name: String) { nameState.value = name }
    fun getSelectedPreset(selectedState: MutableState<String?>): String? = selectedState.value
    fun setSelectedPreset(selectedState: MutableState<String?>, name: String?) { selectedState.value = name }
    /**
     * Hands store and both states unchanged to savePresetName.
     */
    fun saveNamedPreset(store: AppSettings, nameState: MutableState<String>, selectedState: MutableState<String?>) =
        savePresetName(store, nameState, selectedState)
}

/** The preset manager's placeholder and button labels. */
internal object PresetManagerLambdas {
    /**
     * Each call returns a new lambda around a label composable; the button contents run in the
     * button's RowScope, which is passed on to the label.
     */
    fun namePlaceholder(): @Composable () -> Unit = { NewPresetNameLabelComposable() }
    fun applyButtonContent(): @Composable RowScope.() -> Unit = { LoadLabelComposable(this) }
    fun saveButtonContent(): @Composable RowScope.() -> Unit = { SaveLabelComposable(this) }
    fun deleteButtonContent(): @Composable RowScope.() -> Unit = { DeleteLabelComposable(this) }
}
