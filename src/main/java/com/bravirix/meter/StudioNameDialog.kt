/*
 * Assembles the studio-name alert dialog from a text field that edits the shared header text, a
 * save button and a row of dismiss buttons, all sharing one shown-state and one settings instance.
 * A dismiss from outside the buttons only hides the dialog and leaves the stored name as it is.
 */
package com.bravirix.meter

import androidx.compose.material3.AlertDialog
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class StudioNameDialog(
  private val dialogShown: MutableState<Boolean>,
  private val settings: AppSettings,
  private val headerText: MutableState<String>
) {
  private fun clearShown(storedValue: MutableState<Boolean>) {
    PrefsViewState.setHeaderDialogShown(storedValue, false)
  }

  @Suppress("UNCHECKED_CAST")
  @Composable
  operator fun invoke() {
    val remembered: Any? = remember {
      val created: Any = { clearShown(dialogShown) }
      created
    }
    val onDismiss = remembered as () -> Unit
    // Each button class is built anew on every recomposition and invoked at once, so it always
    // sees the current constructor arguments.
    val confirmButton = @Composable { StudioNameSaveButton(settings, headerText, dialogShown)() }
    val dismissButton = @Composable { StudioNameDismissButtons(settings, dialogShown)() }
    // Unused optional slots are left out and keep their defaults.
    AlertDialog(onDismiss, confirmButton, dismissButton = dismissButton, title = StudioNameDialogLabels.dialogTitle(),
        text = { StudioNameField(headerText)() })
  }
}
