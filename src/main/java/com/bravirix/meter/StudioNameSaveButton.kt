/*
 * Renders the save button, which stores the edited header text as the studio name, saves settings
 * and closes the dialog.
 */
package com.bravirix.meter

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class StudioNameSaveButton(
  private val settings: AppSettings,
  private val headerText: MutableState<String>,
  private val dialogShown: MutableState<Boolean>
) {
  private fun commit(
    settings: AppSettings,
    headerText: MutableState<String>,
    dialogShown: MutableState<Boolean>
  ) {
    // Surrounding whitespace is trimmed before storing, so an input made only of spaces is stored
    // as an empty string.
    AppSettings.setStudioName(PrefsViewState.getHeaderText(headerText).trim())
    settings.saveSettings()
    // The dialog closes only after the save has been called.
    PrefsViewState.setHeaderDialogShown(dialogShown, false)
  }

  @Composable
  operator fun invoke() {
    // Rebuilt whenever the settings instance changes.
    val remembered: Any? = remember(settings) {
      val created: Any = { commit(settings, headerText, dialogShown) }
      created
    }
    @Suppress("UNCHECKED_CAST")
    val commit = remembered as () -> Unit
    TextButton(commit,
        content = StudioNameDialogLabels.saveLabel())
  }
}
