package com.bravirix.meter

import b.c.e.d_2
import b.c.f.v_2
import kotlin.Unit
import kotlin.jvm.functions.Function0
import kotlin.jvm.functions.Function1
import kotlin.jvm.functions.Function2

internal class PresetManagerView : Function2<b.c.e.o, Int, Unit> {
    private val modifier: v_2

    private val presets: b.c.e.f.G<String>

    private val presetName: String?

    private val nameState: b.c.e.aB<String>

    private val selectedState: b.c.e.aB<String?>

    private val store: ChannelPrefs

    constructor(
        modifier: v_2,
        presets: b.c.e.f.G<String>,
        presetName: String?,
        nameState: b.c.e.aB<String>,
        selectedState: b.c.e.aB<String?>,
        store: ChannelPrefs
    ) {
        this.modifier = modifier
        this.presets = presets
        this.presetName = presetName
        this.nameState = nameState
        this.selectedState = selectedState
        this.store = store
    }

    public override fun invoke(composer: b.c.e.o, changed: Int): Unit {
        // When only the low two bits of changed equal 2 and the composer reports it may skip, the
        // whole body is skipped and the previous output is kept.
        if ((changed and 3) == 2 && composer.c()) {
            composer.m()
        } else {
            if (b.c.e.y.a()) {
                val traceName = "com.example.meter.PresetManagerView.<anonymous> (MeterAppPrefsPresetManager.kt:64)"
            }

            // Outer column: header, name field, preset list and action buttons
            val columnModifier = b.c.b.c.bb.c(modifier, 0.0f, 1)
            val columnPolicy = b.c.b.c.N.a(b.c.b.c.a.c(), b.c.f.c.m(), composer, 0)
            val columnHash = b.c.a.e.b(composer, 0)
            val columnLocals = composer.s()
            val columnMaterialized = b.c.f.p.a(composer, columnModifier)
            val columnFactory = b.c.f.l.p.a()
            // Each layout node below expects this applier type; any other applier goes to the
            // b.c.a.e.d() path before the node is started.
            if (composer.a() !is d_2) {
                b.c.a.e.d()
            }
            composer.n()
            // A new node is created from the factory only while inserting; on recomposition the
            // existing node is reused.
            if (composer.b()) {
                composer.a(columnFactory)
            } else {
                composer.o()
            }
            b.c.e.cb.a(composer, columnPolicy, b.c.f.l.p.d())
            b.c.e.cb.a(composer, columnLocals, b.c.f.l.p.c())
            val setColumnHash = b.c.f.l.p.e()
            // The composite hash is written only on first insertion or when it differs from the
            // stored value, avoiding redundant node updates.
            if (composer.b() || composer.r() != columnHash) {
                composer.a(columnHash as Any)
                composer.a(columnHash as Any, setColumnHash)
            }
            b.c.e.cb.a(composer, columnMaterialized, b.c.f.l.p.b())
            val columnScope: b.c.b.c.Q = b.c.b.c.R.a

            // Header row: icon, title and preset count
            val headerModifier = b.c.b.c.aF.a(b.c.b.c.bb.a(v_2.b, 0.0f, 1), b.c.f.s.e.c(16.0f), b.c.f.s.e.c(12.0f))
            val headerPolicy = b.c.b.c.aV.a(b.c.b.c.a.a(), b.c.f.c.k(), composer, 48)
            val headerHash = b.c.a.e.b(composer, 0)
            val headerLocals = composer.s()
            val headerMaterialized = b.c.f.p.a(composer, headerModifier)
            val headerFactory = b.c.f.l.p.a()
            if (composer.a() !is d_2) {
                b.c.a.e.d()
            }
            composer.n()
            if (composer.b()) {
                composer.a(headerFactory)
            } else {
                composer.o()
            }
            b.c.e.cb.a(composer, headerPolicy, b.c.f.l.p.d())
            b.c.e.cb.a(composer, headerLocals, b.c.f.l.p.c())
            val setHeaderHash = b.c.f.l.p.e()
            if (composer.b() || composer.r() != headerHash) {
                composer.a(headerHash as Any)
                composer.a(headerHash as Any, setHeaderHash)
            }
            b.c.e.cb.a(composer, headerMaterialized, b.c.f.l.p.b())
            val rowScope: b.c.b.c.aY = b.c.b.c.aZ.a
            val headerIcon = b.c.c.a.a.i.a(b.c.c.a.b_2.a)
            b.c.d.Y.a(headerIcon, null, null, b.c.d.af.a(composer, b.c.d.af.b).a(), composer, 48, 4)
            // Fixed 4 dp spacer between the icon and the title.
            b.c.b.c.H.a(b.c.b.c.aF.a(v_2.b, b.c.f.s.e.c(4.0f), 0.0f, 0.0f, 0.0f, 14), composer, 6)
            b.c.d.cA.a("User Presets", null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null,
                b.c.d.af.b(composer, b.c.d.af.b).h(), composer, 6, 0, 65534)
            // Weighted spacer with weight 1 pushes the count text to the row's end.
            b.c.b.c.H.a(b.c.b.c.aY.a(rowScope, v_2.b, 1.0f, false, 2, null), composer, 0)
            // For three entries this shows "3 saved".
            val countText = "${presets.size} saved"
            val countStyle = b.c.d.af.b(composer, b.c.d.af.b).n()
            b.c.d.cA.a(countText, null, b.c.d.af.a(composer, b.c.d.af.b).s(), 0L, null, null, null, 0L, null, null, 0L,
                0, false, 0, 0, null, countStyle, composer, 0, 0, 65530)
            composer.p()
            b.c.d.S.a(null, 0.0f, 0L, composer, 0, 7)

            // Name input row
            val nameRowModifier = b.c.b.c.aF.a(b.c.b.c.bb.a(v_2.b, 0.0f, 1), b.c.f.s.e.c(16.0f), b.c.f.s.e.c(10.0f))
            val nameRowPolicy = b.c.b.c.aV.a(b.c.b.c.a.a(), b.c.f.c.j(), composer, 0)
            val nameRowHash = b.c.a.e.b(composer, 0)
            val nameRowLocals = composer.s()
            val nameRowMaterialized = b.c.f.p.a(composer, nameRowModifier)
            val nameRowFactory = b.c.f.l.p.a()
            if (composer.a() !is d_2) {
                b.c.a.e.d()
            }
            composer.n()
            if (composer.b()) {
                composer.a(nameRowFactory)
            } else {
                composer.o()
            }
            b.c.e.cb.a(composer, nameRowPolicy, b.c.f.l.p.d())
            b.c.e.cb.a(composer, nameRowLocals, b.c.f.l.p.c())
            val setNameRowHash = b.c.f.l.p.e()
            if (composer.b() || composer.r() != nameRowHash) {
                composer.a(nameRowHash as Any)
                composer.a(nameRowHash as Any, setNameRowHash)
            }
            b.c.e.cb.a(composer, nameRowMaterialized, b.c.f.l.p.b())
            val currentName = PresetManagerState.getPresetName(nameState)
            val fieldStyle = b.c.f.r.br(0L, b.c.a.e.n(13), null, null, null, null, null, 0L, null, null, null, 0L,
                null, null, null, 0, 0, 0L, null, null, null, 0, 0, null, 16777213)
            val fieldModifier = b.c.b.c.bb.a(v_2.b, 0.0f, 1)
            val fieldColors = MeterTextFieldDefaults.colors(composer, 0)
            // This remembered lambda is keyed on nothing, so it is built once and keeps the
            // nameState captured at first composition.
            composer.b(-1743002328)
            val rememberedNameChange = composer.r()
            val onNameChange: Function1<String, Unit>
            if (rememberedNameChange === b.c.e.p.a()) {
                val created: Function1<String, Unit> = { value: String -> updateName(nameState, value) }
                composer.a(created)
                onNameChange = created
            } else {
                onNameChange = rememberedNameChange as Function1<String, Unit>
            }
            composer.h()
            b.c.d.aG.a(currentName, onNameChange, fieldModifier, false, false, fieldStyle, null,
                PresetManagerLambdas.namePlaceholder(), null, null, null, null, null, false, null, null, null, true, 0,
                0, null, null, fieldColors, composer, 12779952, 12582912, 0, 4063064)
            composer.p()
            b.c.d.S.a(null, 0.0f, 0L, composer, 0, 7)

            // The empty branch and the list branch open separate groups, so switching between them
            // replaces the subtree instead of reusing it.
            if (presets.isEmpty()) {
                composer.b(-285524589)
                // The box takes the same weight 1 as the list, so the placeholder text fills the
                // space the list would use.
                val boxModifier = b.c.b.c.bb.a(b.c.b.c.Q.a(columnScope, v_2.b, 1.0f, false, 2, null), 0.0f, 1)
                val boxPolicy = b.c.b.c.w.a(b.c.f.c.e(), false)
                val boxHash = b.c.a.e.b(composer, 0)
                val boxLocals = composer.s()
                val boxMaterialized = b.c.f.p.a(composer, boxModifier)
                val boxFactory = b.c.f.l.p.a()
                if (composer.a() !is d_2) {
                    b.c.a.e.d()
                }
                composer.n()
                if (composer.b()) {
                    composer.a(boxFactory)
                } else {
                    composer.o()
                }
                b.c.e.cb.a(composer, boxPolicy, b.c.f.l.p.d())
                b.c.e.cb.a(composer, boxLocals, b.c.f.l.p.c())
                val setBoxHash = b.c.f.l.p.e()
                if (composer.b() || composer.r() != boxHash) {
                    composer.a(boxHash as Any)
                    composer.a(boxHash as Any, setBoxHash)
                }
                b.c.e.cb.a(composer, boxMaterialized, b.c.f.l.p.b())
                val emptyStyle = b.c.d.af.b(composer, b.c.d.af.b).k()
                b.c.d.cA.a("No presets saved yet", null, b.c.d.af.a(composer, b.c.d.af.b).s(), 0L, null, null, null,
                    0L, null, null, 0L, 0, false, 0, 0, null, emptyStyle, composer, 6, 0, 65530)
                composer.p()
                composer.h()
            } else {
                composer.b(-285137337)
                val listModifier = b.c.b.c.Q.a(columnScope, v_2.b, 1.0f, false, 2, null)
                composer.b(1791919216)
                // The list content is rebuilt when presets or presetName change. selectedState is
                // not a key, so a new state object would not replace the captured one.
                val listInvalid = composer.b(presets) or composer.b(presetName)
                val rememberedListContent = composer.r()
                val listContent: Function1<b.c.b.b.a, Unit>
                if (listInvalid || rememberedListContent === b.c.e.p.a()) {
                    val created: Function1<b.c.b.b.a, Unit> = { scope: b.c.b.b.a ->
                        showPresetList(presets, presetName, selectedState, scope)
                    }
                    composer.a(created)
                    listContent = created
                } else {
                    listContent = rememberedListContent as Function1<b.c.b.b.a, Unit>
                }
                composer.h()
                // This call receives only the modifier and the content lambda; every other
                // argument keeps its default.
                b.c.b.d.b_2.a(listModifier, null, null, false, null, null, null, false, listContent, composer, 0, 254)
                composer.h()
            }
            b.c.d.S.a(null, 0.0f, 0L, composer, 0, 7)

            // Action buttons row
            val buttonRowModifier = b.c.b.c.aF.a(b.c.b.c.bb.a(v_2.b, 0.0f, 1), b.c.f.s.e.c(16.0f), b.c.f.s.e.c(12.0f))
            val buttonArrangement = b.c.b.c.a.f() as b.c.b.c.e
            val buttonRowPolicy = b.c.b.c.aV.a(buttonArrangement, b.c.f.c.j(), composer, 6)
            val buttonRowHash = b.c.a.e.b(composer, 0)
            val buttonRowLocals = composer.s()
            val buttonRowMaterialized = b.c.f.p.a(composer, buttonRowModifier)
            val buttonRowFactory = b.c.f.l.p.a()
            if (composer.a() !is d_2) {
                b.c.a.e.d()
            }
            composer.n()
            if (composer.b()) {
                composer.a(buttonRowFactory)
            } else {
                composer.o()
            }
            b.c.e.cb.a(composer, buttonRowPolicy, b.c.f.l.p.d())
            b.c.e.cb.a(composer, buttonRowLocals, b.c.f.l.p.c())
            val setButtonRowHash = b.c.f.l.p.e()
            if (composer.b() || composer.r() != buttonRowHash) {
                composer.a(buttonRowHash as Any)
                composer.a(buttonRowHash as Any, setButtonRowHash)
            }
            b.c.e.cb.a(composer, buttonRowMaterialized, b.c.f.l.p.b())

            composer.b(-1742948960)
            // Keyed on store only; selectedState is read inside the lambda when it runs, not when
            // it is built.
            val applyInvalid = composer.c(store)
            val rememberedApply = composer.r()
            val onApply: Function0<Unit>
            // A fresh lambda is stored when store changed or nothing is remembered yet; otherwise
            // the remembered one is reused.
            if (applyInvalid || rememberedApply !== b.c.e.p.a()) {
                if (applyInvalid) {
                    val created: Function0<Unit> = { savePreset(selectedState, store) }
                    composer.a(created as Any)
                    onApply = created
                } else {
                    onApply = rememberedApply as Function0<Unit>
                }
            } else {
                val created: Function0<Unit> = { savePreset(selectedState, store) }
                composer.a(created as Any)
                onApply = created
            }
            composer.h()
            // Apply stays disabled until a preset is selected.
            val applyEnabled = PresetManagerState.getSelectedPreset(selectedState) != null
            b.c.d.z.b(onApply, null, applyEnabled, null, null, null, null, null, null,
                PresetManagerLambdas.applyButtonContent(), composer, 805306368, 506)

            composer.b(-1742942097)
            val saveInvalid = composer.c(store)
            val rememberedSave = composer.r()
            val onSave: Function0<Unit>
            if (saveInvalid || rememberedSave === b.c.e.p.a()) {
                val created: Function0<Unit> = { renamePreset(selectedState, nameState, store) }
                composer.a(created as Any)
                onSave = created
            } else {
                onSave = rememberedSave as Function0<Unit>
            }
            composer.h()
            // The name is trimmed, so a name of only spaces does not enable Save unless a preset
            // is also selected.
            val saveEnabled = PresetManagerState.getPresetName(nameState).trim().isNotEmpty()
                || PresetManagerState.getSelectedPreset(selectedState) != null
            b.c.d.z.b(onSave, null, saveEnabled, null, null, null, null, null, null,
                PresetManagerLambdas.saveButtonContent(), composer, 805306368, 506)

            composer.b(-1742931534)
            val deleteInvalid = composer.c(store)
            val rememberedDelete = composer.r()
            val onDelete: Function0<Unit>
            if (deleteInvalid || rememberedDelete === b.c.e.p.a()) {
                val created: Function0<Unit> = { deletePreset(selectedState, store) }
                composer.a(created as Any)
                onDelete = created
            } else {
                onDelete = rememberedDelete as Function0<Unit>
            }
            composer.h()
            val deleteEnabled = PresetManagerState.getSelectedPreset(selectedState) != null
            // Text button colors with the error color as content color
            val errorColor = b.c.d.af.a(composer, b.c.d.af.b).w()
            // The unspecified values let the container and disabled colors fall back to the
            // text-button defaults; only the content color is overridden.
            val unspecifiedContainer = b.c.f.g.n.l()
            val unspecifiedDisabledContainer = b.c.f.g.n.l()
            val unspecifiedDisabledContent = b.c.f.g.n.l()
            if (b.c.e.y.a()) {
                val traceName = "androidx.compose.material3.ButtonDefaults.textButtonColors (Button.kt:762)"
            }
            // The error color goes in the content slot, so Delete's label uses the error color.
            val deleteColors = b.c.d.u.b(b.c.d.af.a(composer, 6))
                .a(unspecifiedContainer, errorColor, unspecifiedDisabledContainer, unspecifiedDisabledContent)
            b.c.d.z.b(onDelete, null, deleteEnabled, null, deleteColors, null, null, null, null,
                PresetManagerLambdas.deleteButtonContent(), composer, 805306368, 490)
            // The first call closes the button row and the second closes the outer column; their
            // order must match the nodes opened above.
            composer.p()
            composer.p()
            if (b.c.e.y.a()) {
            }
        }
        return Unit
    }

    private fun updateName(nameState: b.c.e.aB<String>, value: String): Unit {
        PresetManagerState.setPresetName(nameState, value)
    }

    /**
     * Does nothing when no preset is selected.
     */
    private fun savePreset(selectedState: b.c.e.aB<String?>, store: ChannelPrefs): Unit {
        val selected = PresetManagerState.getSelectedPreset(selectedState)
        if (selected != null) {
            PresetStore.applyPreset(store, selected)
        }
    }

    /**
     * A selected preset's name overwrites whatever was typed before saving. With no selection, the
     * typed name is saved as entered.
     */
    private fun renamePreset(selectedState: b.c.e.aB<String?>, nameState: b.c.e.aB<String>, store: ChannelPrefs): Unit {
        val selected = PresetManagerState.getSelectedPreset(selectedState)
        if (selected != null) {
            PresetManagerState.setPresetName(nameState, selected)
        }
        PresetManagerState.saveNamedPreset(store, nameState, selectedState)
    }

    /**
     * The selection is cleared only after a removal. With nothing selected, neither the store nor
     * the state changes.
     */
    private fun deletePreset(selectedState: b.c.e.aB<String?>, store: ChannelPrefs): Unit {
        val selected = PresetManagerState.getSelectedPreset(selectedState)
        if (selected != null) {
            PresetStore.removePreset(store, selected)
            PresetManagerState.setSelectedPreset(selectedState, null)
        }
    }

    private fun showPresetList(
        presets: b.c.e.f.G<String>,
        presetName: String?,
        selectedState: b.c.e.aB<String?>,
        scope: b.c.b.b.a
    ): Unit {
        // Every row reports a null content type, so all rows share one content type.
        val contentType: Function1<Any?, Any?> = NullResultFunction.INSTANCE
        // One item per preset; the key mapper turns each index into the content type of the preset
        // at that index.
        scope.a(presets.size, null, IndexedListMapper(contentType, presets),
            b.c.e.d.v.a(-632812321, true, PresetListItem(presets, presetName, selectedState)))
    }
}
