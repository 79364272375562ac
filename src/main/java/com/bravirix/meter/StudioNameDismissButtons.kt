/*
 * Renders the dialog's start-aligned button row. A clear button erases the stored studio name,
 * saves settings and closes the dialog, and a cancel button only closes it. Both close by writing
 * false to the shared shown-state through PrefsViewState.
 */
package com.bravirix.meter

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

internal class StudioNameDismissButtons(
  private val textState: AppSettings,
  private val shownState: MutableState<Boolean>
) {
  /**
   * The name is emptied before saveSettings, so the save sees the emptied name, and the dialog is
   * closed last.
   */
  private fun clear(textState: AppSettings, storedValue: MutableState<Boolean>) {
    AppSettings.setStudioName("")
    textState.saveSettings()
    PrefsViewState.setHeaderDialogShown(storedValue, false)
  }

  private fun close(storedValue: MutableState<Boolean>) {
    PrefsViewState.setHeaderDialogShown(storedValue, false)
  }

  @Suppress("UNCHECKED_CAST")
  @Composable
  operator fun invoke() {
    val modifier = Modifier
    val arrangement = Arrangement.Start
    Row(modifier = modifier, horizontalArrangement = arrangement) {
      // This group wraps the conditional so the slot layout stays consistent whether or not the
      // clear button is present.
      // The clear button is only offered while a name is stored.
      if (AppSettings.getStudioName().length > 0) {
        // Keyed on textState, so a new settings instance gets a fresh lambda that saves to it
        // rather than to the old instance.
        val rememberedClear: Any? = remember(textState) {
          val created: Any = { clear(textState, shownState) }
          created
        }
        val clear = rememberedClear as () -> Unit
        TextButton(clear,
            content = StudioNameDialogLabels.clearLabel())
      }
      val rememberedClose: Any? = remember {
        val created: Any = { close(shownState) }
        created
      }
      val close = rememberedClose as () -> Unit
      TextButton(close,
          content = StudioNameDialogLabels.cancelLabel())
    }
  }
}
