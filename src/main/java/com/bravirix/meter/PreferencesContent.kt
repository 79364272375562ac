package com.bravirix.meter

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Settings layout: a 220dp page bar beside a close area filling the rest of the row.
 */
class PreferencesContent(
    private val visible: MutableState<Boolean>,
    private val prefs: ChannelPrefs,
    private val lastPage: MutableState<SettingsPage>
) : @Composable () -> Unit {
    @Composable
    override operator fun invoke() = Row(
        modifier              = Modifier.fillMaxWidth()
    ) {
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
        prefs: ChannelPrefs,
        selectedPage: MutableState<SettingsPage>,
        page: SettingsPage
    ) {
        // HELP is never stored as the selected page; the panel closes and the help flag is set
        // instead.
        if (page == SettingsPage.HELP) {
            // Jump straight to the help view without changing the current settings page.
            visible.value = false
            prefs.setHelpVisible(true)
        } else {
            selectedPage.value = page
            // Persists the page so lastPage and prefs stay in step.
            prefs.setLastPage(page)
        }
    }

    /**
     * Saves settings, then closes the panel.
     */
    private fun onReset(prefs: ChannelPrefs, visible: MutableState<Boolean>) {
        prefs.saveSettings()
        visible.value = false
    }
}
