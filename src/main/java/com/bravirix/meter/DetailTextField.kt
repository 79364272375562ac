package com.bravirix.meter

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class DetailTextField(
  private val textState: AppSettings,
  private val shownState: MutableState<String>,
  private val peakState: MutableState<Boolean>
) {
  private fun commit(
    storedValue: AppSettings,
    storedValue2: MutableState<String>,
    storedValue3: MutableState<Boolean>
  ) {
    // Leading and trailing whitespace is dropped before storing, so a name of only spaces is saved
    // as empty.
    AppSettings.setStudioName(PrefsViewState.getHeaderText(storedValue2).trim())
    // Saving comes before closing the dialog, so a dismissed dialog never leaves the name unsaved.
    storedValue.saveSettings()
    PrefsViewState.setHeaderDialogShown(storedValue3, false)
  }

  @Composable
  operator fun invoke() {
    // Rebuilt whenever the settings instance changes.
    val remembered: Any? = remember(textState) {
      val created: Any = { commit(textState, shownState, peakState) }
      created
    }
    @Suppress("UNCHECKED_CAST")
    val commit = remembered as () -> Unit
    TextButton(commit,
        content = StudioNameDialogLabels.saveLabel())
  }
}
