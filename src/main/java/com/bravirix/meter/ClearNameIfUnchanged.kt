/*
 * Callback that toggles a preset selection: it selects its stored name, or clears the selection to
 * null when that name is already selected, reading and writing through PresetManagerState.
 */
package com.bravirix.meter

import androidx.compose.runtime.MutableState
import kotlin.Unit

internal class ClearNameIfUnchanged : Function0<Unit> {
    private val nameState: MutableState<String?>

    private val name: String

    constructor(name: String, nameState: MutableState<String?>) {
        this.name = name
        this.nameState = nameState
    }

    // Toggles the selection: deselects when this name is already selected
    public override fun invoke(): Unit {
        PresetManagerState.setSelectedPreset(
            nameState,
            if (PresetManagerState.getSelectedPreset(nameState) == name) null else name
        )
    }
}
