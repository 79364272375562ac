/*
 * Shows a label above an outlined text field whose contents live in the caller's header-text
 * state, which is read and written only through PrefsViewState. Each keystroke updates that shared
 * state, and the save button reads it from there when the name is committed.
 */
package com.bravirix.meter

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

internal class StudioNameField(private val headerText: MutableState<String>) {
  private fun set(storedValue: MutableState<String>, storedValue2: String) {
    PrefsViewState.setHeaderText(storedValue, storedValue2)
  }

  @Composable
  operator fun invoke() {
    val modifier = Modifier
    val arrangement = Arrangement.Top
    Column(modifier = modifier, verticalArrangement = arrangement) {
      Text("Shown in the header (optional)",
          style = MaterialTheme.typography.labelMedium)
      val text = PrefsViewState.getHeaderText(headerText)
      // Remembered without a key, so the callback keeps writing to the headerText captured on
      // first composition even if a different state is passed later.
      val remembered: Any? = remember {
        val created: Any = { value: String -> set(headerText, value) }
        created
      }
      @Suppress("UNCHECKED_CAST")
      val onValueChange = remembered as (String) -> Unit
      OutlinedTextField(text, onValueChange,
          placeholder = StudioNameDialogLabels.headerPlaceholder())
    }
  }
}
