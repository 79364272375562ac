package com.bravirix.meter

import androidx.compose.material3.AlertDialog
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class DetailPaneBody(
  private val shownState: MutableState<Boolean>,
  private val textState: AppSettings,
  private val peakState: MutableState<String>
) {
  private fun clearShown(storedValue: MutableState<Boolean>) {
    PrefsViewState.setHeaderDialogShown(storedValue, false)
  }

  @Suppress("UNCHECKED_CAST")
  @Composable
  operator fun invoke() {
    val remembered: Any? = remember {
      val created: Any = { clearShown(shownState) }
      created
    }
    val onDismiss = remembered as () -> Unit
    // Confirm and dismiss slots are wrapped as composable lambdas with fixed keys so their group
    // identity stays stable between recompositions.
    val confirmButton = @Composable { DetailTextField(textState, peakState, shownState)() }
    val dismissButton = @Composable { DetailTextFieldRow(textState, shownState)() }
    // Unused optional slots are left out and keep their defaults.
    AlertDialog(onDismiss, confirmButton, dismissButton = dismissButton, title = StudioNameDialogLabels.dialogTitle(),
        text = { DetailHeaderField(peakState)() })
  }
}
