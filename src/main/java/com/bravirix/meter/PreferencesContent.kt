/*
 * Renders the preferences panel as a row: a page list on the left and the selected page's controls
 * on the right. Two MutableStates are shared with the caller. visible is set to false to hide the
 * panel, and lastPage holds the page shown, which is read again on each recomposition. Page clicks
 * go through onOptionSelected, which either opens help or records the new page in lastPage and in
 * AppSettings. The switch, slider and chip helpers write an AppSettings member and then call
 * saveSettings, so each change is stored as soon as it is made. The row buttons only open dialogs.
 */
package com.bravirix.meter

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextFieldColors
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.toMutableStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The caller owns visible and lastPage, so the panel can be hidden or moved to another page from
 * outside, and the next recomposition shows the change.
 */
class PreferencesContent(
    private val visible: MutableState<Boolean>,
    private val prefs: AppSettings,
    private val lastPage: MutableState<SettingsPage>
) : @Composable () -> Unit {
    /**
     * The page list has a fixed width of 220 dp, and the page area takes all the remaining width
     * through weight 1.
     */
    @Composable
    override operator fun invoke() = Row(
        modifier              = Modifier.fillMaxWidth()
    ) {
        // The callbacks capture this instance's fields and pass them to the private handlers as
        // arguments.
        pageBar(
            page        = lastPage.value,
            onSelect    = { onOptionSelected(visible, prefs, lastPage, it) },
            onReset     = { onReset(prefs, visible) },
            modifier    = Modifier.width(220.dp).fillMaxHeight()
        )
        closeButton(
            page     = lastPage.value,
            modifier = Modifier.weight(1f).fillMaxHeight(),
            onClose  = { onHide(visible) }
        )
    }

    private fun onHide(visible: MutableState<Boolean>) { visible.value = false }

    private fun onOptionSelected(
        visible: MutableState<Boolean>,
        prefs: AppSettings,
        selectedPage: MutableState<SettingsPage>,
        page: SettingsPage
    ) {
        // HELP is listed like any other page, but choosing it never becomes the selected page. The
        // panel hides, and lastPage keeps its old value for the next time the panel opens.
        if (page == SettingsPage.HELP) {
            // Jump straight to the help view without changing the current settings page.
            visible.value = false
            prefs.setHelpVisible(true)
        } else {
            // The local state is set before AppSettings, so the highlight and the content switch
            // on the next recomposition even though prefs holds its own copy of the section.
            selectedPage.value = page
            prefs.selectPrefsSection(page)
        }
    }

    private fun onReset(prefs: AppSettings, visible: MutableState<Boolean>) {
        // Settings are saved before the panel hides, so anything pending is stored even if hiding
        // disposes these controls.
        prefs.saveSettings()
        visible.value = false
    }
}

/** The page list; the orange Reset at its foot saves and closes (onReset above). */
@Composable
private fun pageBar(page: SettingsPage, onSelect: (SettingsPage) -> Unit, onReset: () -> Unit, modifier: Modifier) {
    // The list is drawn on a translucent black background, and its entries are spaced 4 dp apart.
    Column(modifier.background(Color.Black.copy(alpha = 0.25f)).padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        SectionHeader("Preferences")
        // Entries appear in the enum's declaration order. Only the entry equal to page gets the
        // accent highlight at 35% alpha, and each click hands that entry to onSelect.
        SettingsPage.entries.forEach { p ->
            Text(p.title, Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp))
                .background(if (p == page) AccentColor.copy(alpha = 0.35f) else Color.Transparent)
                .clickable { onSelect(p) }.padding(horizontal = 12.dp, vertical = 8.dp))
        }
        // The weighted spacer takes up all spare height, which pins the Reset button to the bottom
        // of the column.
        Spacer(Modifier.weight(1f))
        TextButton(onReset) { PrefsResetContent(this) }
    }
}

/** The selected page's controls under its title and a close button. */
@Composable
private fun closeButton(page: SettingsPage, modifier: Modifier, onClose: () -> Unit) {
    Column(modifier.padding(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The title takes weight 1, which pushes the close icon to the right edge.
            Text(page.title, Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
            IconButton(onClose) { Icon(Icons.Filled.Close, "Close") }
        }
        // CONNECTION and PRESETS have views of their own. Every other page gets a scrollable
        // column of PageControls. The preset view's two remembered states are created inside this
        // branch, so leaving the PRESETS page discards them and a later visit starts again from an
        // empty string and null.
        when (page) {
            SettingsPage.CONNECTION -> ConnectionPage(onClose)
            SettingsPage.PRESETS -> PresetManagerView(Modifier, AppSettings.presetNames, AppSettings.lastPresetName,
                remember { mutableStateOf("") }, remember { mutableStateOf<String?>(null) }, AppSettings)()
            else -> Column(Modifier.verticalScroll(rememberScrollState())) { PageControls(page) }
        }
    }
}

/**
 * Each control writes its AppSettings member at once and saves; the loudness, leq, gating, dial
 * anchor, timecode and scope controls also send their message to the plugin.
 */
@Composable
private fun PageControls(page: SettingsPage) {
    // s and client are only short aliases for the two shared objects. Each lambda below reads s
    // again when it runs, not when it is composed.
    val s = AppSettings
    val client = MeterUdpClient
    when (page) {
        SettingsPage.DISPLAY -> {
            // Timecode is written to AppSettings and sent to the client in the same click.
            // PrefSwitch then saves.
            PrefSwitch("Timecode", s.showTimecode) { s.showTimecode = it; client.setTimecodeEnabled(it) }
            SectionHeader("Display Options")
            PrefSwitch("Level Meter", s.showLevelMeter) { s.showLevelMeter = it }
            PrefSwitch("Labels", s.showLabels) { s.showLabels = it }
            PrefSwitch("Channel Names", s.showChaName) { s.showChaName = it }
            PrefSwitch("Scale", s.showScale) { s.showScale = it }
            PrefSwitch("Lt/Rt", s.showLtRt) { s.showLtRt = it }
            PrefSwitch("Vector Lines", s.vectorLines) { s.vectorLines = it }
            PrefSwitch("Extended Colours", s.colorScheme) { s.colorScheme = it }
            PrefSwitch("Always on Top", s.alwaysOnTop) { s.alwaysOnTop = it }
            // The slider is not stepped, so textSize can be stored as a fraction. A value of 14.6
            // is stored as 14.6, while the label shows 15.
            PrefSlider("Text Size", s.textSize.toFloat(), 12f..24f, "%.0f") { s.textSize = it.toDouble() }
            SectionHeader("Phase Options")
            PrefSwitch("Value", s.showPhaseMeterText) { s.showPhaseMeterText = it }
            PrefSwitch("Show Ø", s.showPhaseMeter) { s.showPhaseMeter = it }
            PrefSwitch("Vector Ø", s.showVectorPhase) { s.showVectorPhase = it }
            PrefSwitch("Centre Ø", s.showCenterPhaseMeter) { s.showCenterPhaseMeter = it }
        }
        SettingsPage.METER_MODES -> {
            // The HISTO style is offered only while loudness or dial loudness is on. In every
            // other case it is filtered out of the chips.
            val styles = MeterStyle.entries.filter { it != MeterStyle.HISTO || s.showLoudness || s.showDialLoudness }
            PrefChoice("Meter Type", styles, s.meterStyle, { it.label }) { style ->
                val spectrum = style == MeterStyle.SPECTRO
                // This check runs before applyMeterStyle, while s.meterStyle still holds the old
                // style. A spectrum message is sent only when moving into or out of SPECTRO, so
                // choosing SPECTRO again sends nothing.
                if (spectrum != (s.meterStyle == MeterStyle.SPECTRO)) client.setSpectrumEnabled(spectrum)
                s.applyMeterStyle(style)
            }
            // The option's enum name is lowercased and then given a capital first letter, so a
            // name like FOO_BAR would show as Foo_bar.
            PrefChoice("Meter Options", s.getMeterOptionOptions(), s.meterOption, { it.name.lowercase().replaceFirstChar(Char::uppercase) }) { s.applyMeterOption(it) }
            PrefChoice("Meter Mode", s.getMeterModeOptions(), s.meterMode, { it.name }) { s.applyMeterMode(it) }
            PrefSwitch("Auto Format", s.autoFormat) { s.autoFormat = it }
            // The surround format chips are composed only for the two surround layouts, and the
            // Atmos chips only for the two Atmos layouts. On any other mode those rows do not
            // appear.
            if (s.meterMode == ChannelLayout.Surround || s.meterMode == ChannelLayout.Surround7) {
                PrefChoice("Surround Format", s.getSurroundFormats(), s.surroundFormat, { formatName(it.name) }) { s.applySurroundFormat(it) }
            }
            if (s.meterMode == ChannelLayout.Atmos || s.meterMode == ChannelLayout.Atmos9) {
                PrefChoice("Atmos Format", AtmosRenderMode.entries, s.atmosFormat, { formatName(it.name) }) { s.applyAtmosFormat(it) }
            }
            // Unlike the rows around it, the arrangement is assigned directly and does not go
            // through an apply method.
            PrefChoice("Arrangement", s.getTrackArrangementOptions(), s.trackArrangement, { it.displayName }) { s.trackArrangement = it }
            PrefChoice("Goniometer Scope", ScopeMode.entries, s.gonioScopeMode, { it.label }) { s.applyGonioScopeMode(it) }
            // The gradient picker, grid and smoothing controls apply only to the spectrum style
            // and are hidden for every other style.
            if (s.meterStyle == MeterStyle.SPECTRO) {
                spectrumGradientPicker()
                PrefSwitch("Grid", s.spectrumGrid) { s.spectrumGrid = it }
                PrefSwitch("Smoothing", s.showSmoothed) { s.showSmoothed = it }
            }
        }
        SettingsPage.PEAK -> {
            PrefSwitch("Peak Hold", s.showPeakHold) { s.showPeakHold = it }
            PrefSwitch("Infinite Peak Hold", s.infinitePeakHold) { s.infinitePeakHold = it }
            // Hold time ranges from 0.5 to 10 seconds and is labelled with one decimal. It is
            // stored as a Double.
            PrefSlider("Hold Time (s)", s.peakHoldTime.toFloat(), 0.5f..10f, "%.1f") { s.peakHoldTime = it.toDouble() }
            PrefSwitch("True Peak", s.showTruePeak) { s.showTruePeak = it }
            // getValue throws if an option returned by getMeterSlabelsOptions is not one of these
            // three scales.
            val scaleNames = mapOf(MeterScale.DBFS to "dBFS", MeterScale.DBU to "dBu", MeterScale.VU to "VU")
            PrefChoice("Meter Scale", s.getMeterSlabelsOptions(), s.meterSlabels, { scaleNames.getValue(it) }) { s.applyMeterSlabels(it) }
        }
        SettingsPage.LOUDNESS -> {
            // Loudness and dial anchor each update the client along with the setting. The view
            // toggles below them change only AppSettings.
            PrefSwitch("Loudness (LUFS)", s.showLoudness) { s.showLoudness = it; client.setLoudnessEnabled(it) }
            PrefSwitch("Momentary", s.loudnessMomentaryView) { s.loudnessMomentaryView = it }
            PrefSwitch("Integrated", s.loudnessIntegratedView) { s.loudnessIntegratedView = it }
            PrefSwitch("Range", s.loudnessRangeView) { s.loudnessRangeView = it }
            PrefSwitch("Dial Anchor", s.showDialLoudness) { s.showDialLoudness = it; client.setDialAnchorEnabled(it) }
            PrefSwitch("Dialogue %", s.dialPercentView) { s.dialPercentView = it }
            PrefSwitch("Dialogue Integrated", s.dialIntegratedView) { s.dialIntegratedView = it }
            PrefSwitch("Dialogue Momentary", s.dialMomentaryView) { s.dialMomentaryView = it }
            // The gating mode is stored as an index from 0 to 2, and the same index picks its chip
            // label. For example, 1 shows G8.
            PrefChoice("Integrated Gating Mode", listOf(0, 1, 2), s.loudnessGatingMode, { listOf("G10", "G8", "Ungated")[it] }) {
                s.loudnessGatingMode = it; client.setLoudnessGatingMode(it)
            }
            PrefSwitch("Leq", s.showLeq) { s.showLeq = it; client.setLeqEnabled(it) }
            // The Leq mode uses the same index scheme, and the client gets the raw index: 2 is
            // Leq(m).
            PrefChoice("Leq Mode", listOf(0, 1, 2), s.leqMode, { listOf("Leq(a)", "Leq(c)", "Leq(m)")[it] }) { s.leqMode = it; client.setLeqMode(it) }
            PrefSwitch("Leq Momentary", s.leqMomentaryView) { s.leqMomentaryView = it }
            PrefSwitch("Leq Integrated", s.leqIntegratedView) { s.leqIntegratedView = it }
            // This True Peak switch is bound to the same member as the one on the PEAK page, so
            // toggling either one changes both.
            PrefSwitch("True Peak", s.showTruePeak) { s.showTruePeak = it }
        }
        // Any page not handled above, such as HELP, composes nothing in this column.
        SettingsPage.UTIL -> UtilControls()
        else -> {}
    }
}

/** Studio name, custom logo and channel names open their dialogs; rate division and debug are switches. */
@Composable
private fun UtilControls() {
    val s = AppSettings
    // These flags and the draft name are remembered only while the UTIL page is composed. Leaving
    // the page drops them, which closes any dialog that was open.
    val studioDialog = remember { mutableStateOf(false) }
    val headerText = remember { mutableStateOf("") }
    val logoPicker = remember { mutableStateOf(false) }
    val namesDialog = remember { mutableStateOf(false) }
    // When no studio name is set the row shows the bare label. Otherwise the current name is
    // appended.
    PrefRow(if (s.studioName.isEmpty()) "Studio Name" else "Studio Name: ${s.studioName}", "Edit") {
        // The draft is filled with the saved name before the dialog opens, so the editor starts
        // from the current value rather than from the last draft.
        headerText.value = s.studioName; studioDialog.value = true
    }
    PrefRow("Custom Logo", "Choose") { logoPicker.value = true }
    PrefRow("Channel Names", "Edit") { namesDialog.value = true }
    // Third rate takes precedence. If halfRefreshRate alone is true the index is 1, and if both
    // flags are true it is 2.
    val rate = if (s.thirdRefreshRate) 2 else if (s.halfRefreshRate) 1 else 0
    PrefChoice("Rate Division", listOf(0, 1, 2), rate, { listOf("Full", "1/2", "1/3")[it] }) {
        // Both flags are rewritten on every choice, so at most one of them stays true afterwards.
        // Choosing Full clears both.
        s.halfRefreshRate = it == 1; s.thirdRefreshRate = it == 2
    }
    PrefSwitch("Debug Connection", s.debugConn) { s.debugConn = it }
    // The dialog object is built and invoked on each recomposition while the flag is set. The flag
    // it receives lets it close itself.
    if (studioDialog.value) StudioNameDialog(studioDialog, s, headerText)()
    if (logoPicker.value) ScaledDialogSurface { LogoPickerHost(logoPicker) }
    if (namesDialog.value) {
        // The editable copy of channelLabels is remembered inside the if block, so closing the
        // dialog forgets it. Reopening the dialog copies the current labels again.
        val editable = remember { s.channelLabels.toMutableStateList() }
        ChannelNamesEditorDialogLambda(AppSettings.channelNames, editable, { namesDialog.value = false }, s)()
    }
}

/** "F714" -> "7.1.4". */
private fun formatName(id: String): String = id.drop(1).toList().joinToString(".")

/** A label and switch; a click anywhere on the row toggles it. */
@Composable
private fun PrefSwitch(label: String, checked: Boolean, onChange: (Boolean) -> Unit) =
    Row(Modifier.fillMaxWidth().height(40.dp).toggleable(checked, role = Role.Switch) { onChange(it); AppSettings.saveSettings() },
        verticalAlignment = Alignment.CenterVertically) {
        // The label takes weight 1, which pushes the switch to the row's right end.
        Text(label, Modifier.weight(1f), fontSize = 14.sp)
        // A null onCheckedChange leaves the Switch as display only. The row's toggleable is the
        // single click target, so one tap toggles the setting once.
        Switch(checked, null)
    }

/**
 * A slider with a label that shows the current value in the given format. The member is written on
 * every drag step, but saveSettings runs only once, when the drag ends.
 */
@Composable
private fun PrefSlider(label: String, value: Float, range: ClosedFloatingPointRange<Float>, format: String, onChange: (Float) -> Unit) =
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text("$label  ${format.format(value)}", Modifier.width(160.dp), fontSize = 14.sp)
        Slider(value, onChange, Modifier.weight(1f), valueRange = range, onValueChangeFinished = { AppSettings.saveSettings() })
    }

/**
 * A label with an action button on the right. Nothing is saved here, because the action only opens
 * a dialog or picker.
 */
@Composable
private fun PrefRow(label: String, action: String, onClick: () -> Unit) =
    Row(Modifier.fillMaxWidth().height(44.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f), fontSize = 14.sp)
        PrefsButton(onClick) { Text(action) }
    }

/** The options as chips; an empty list (a style that offers no choice) shows nothing. */
@Composable
private fun <T> PrefChoice(label: String, options: List<T>, selected: T, name: (T) -> String, onSelect: (T) -> Unit) {
    // The check returns before anything is composed, so no label is drawn for an empty list
    // either.
    if (options.isEmpty()) return
    Column(Modifier.padding(vertical = 4.dp)) {
        Text(label, fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // A chip is highlighted by equals against selected. If selected is not among the
            // options, no chip is highlighted. A click calls onSelect and then saves.
            options.forEach { o -> FilterChip(o == selected, { onSelect(o); AppSettings.saveSettings() }, { Text(name(o)) }) }
        }
    }
}

/** State accessors of the preferences view: the studio-name dialog and the logo picker. */
object PrefsViewState {
    /**
     * Reads and writes go straight to the given MutableState, so a composable reading it
     * recomposes after the setter runs.
     */
    fun getHeaderText(state: MutableState<String>): String = state.value
    fun setHeaderText(state: MutableState<String>, text: String) { state.value = text }
    fun setHeaderDialogShown(state: MutableState<Boolean>, shown: Boolean) { state.value = shown }
    fun setLogoPickerShown(state: MutableState<Boolean>, shown: Boolean) { state.value = shown }
    /**
     * This does the same as getHeaderText. JvmStatic also exposes it as a static method to Java
     * callers.
     */
    @JvmStatic fun fromState(state: MutableState<String>): String = state.value
}

/** The studio-name dialog's title, placeholder and button labels. */
internal object StudioNameDialogLabels {
    /**
     * Each call returns a new lambda that wraps the matching content composable. The RowScope
     * variants pass their receiver through to it.
     */
    fun dialogTitle(): @Composable () -> Unit = { PrefsStudioNameContent() }
    fun headerPlaceholder(): @Composable () -> Unit = { PrefsExampleStudioContent() }
    fun saveLabel(): @Composable RowScope.() -> Unit = { PrefsSaveContent(this) }
    fun clearLabel(): @Composable RowScope.() -> Unit = { PrefsRemoveContent(this) }
    fun cancelLabel(): @Composable RowScope.() -> Unit = { PrefsCancelContent(this) }
}

/** The channel-names dialog's footer labels. */
internal object ChannelNamesDialogLabels {
    /**
     * These return new RowScope lambdas, in the same way as the studio-name labels.
     */
    fun cancelContent(): @Composable RowScope.() -> Unit = { PrefsFooterCancelContent(this) }
    fun applyContent(): @Composable RowScope.() -> Unit = { PrefsFooterSaveContent(this) }
}

/**
 * The accent is shared by section headers, the selected page highlight at 35% alpha, the default
 * button fill, and the focused indicator and cursor of text fields.
 */
val AccentColor = Color(0xFF3A8DFF)

/**
 * Section titles get 12 dp of padding above and 6 dp below, in semibold accent text.
 */
@Composable
fun SectionHeader(text: String) =
    Text(text, Modifier.padding(top = 12.dp, bottom = 6.dp), color = AccentColor, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)

/** An accent button with a white label; with a [color] it is a grey button with a label in that colour. */
@Composable
fun PrefsButton(
    onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true, color: Color = Color.Unspecified,
    content: @Composable RowScope.() -> Unit
) = Button(onClick, modifier, enabled, colors = ButtonDefaults.buttonColors(
    containerColor = if (color == Color.Unspecified) AccentColor else Color.DarkGray,
    contentColor = if (color == Color.Unspecified) Color.White else color
), content = content)

/**
 * The container is darker black when focused (0.3 alpha) than when unfocused (0.2 alpha). The
 * indicator and cursor use the accent only in the focused state.
 */
@Composable
fun preferenceTextFieldColors(): TextFieldColors = TextFieldDefaults.colors(
    focusedContainerColor = Color.Black.copy(alpha = 0.3f), unfocusedContainerColor = Color.Black.copy(alpha = 0.2f),
    focusedIndicatorColor = AccentColor, cursorColor = AccentColor
)
