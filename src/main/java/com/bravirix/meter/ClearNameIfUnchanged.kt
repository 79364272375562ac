package com.bravirix.meter

import kotlin.Unit
import kotlin.jvm.functions.Function0

/**
 * Built for one preset name. Because it compares with ==, a null or different selection is
 * replaced by this name.
 */
internal class ClearNameIfUnchanged : Function0<Unit> {
    private val nameState: b.c.e.aB<String?>

    private val name: String

    constructor(name: String, nameState: b.c.e.aB<String?>) {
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
