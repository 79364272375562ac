/*
 * Shows the logo picker at a fixed 340 dp width and hands it a close callback that writes false
 * into the shared boolean state through PrefsViewState.
 */
package com.bravirix.meter

import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class LogoPickerPane(private val state: MutableState<Boolean>) {
  private fun closePicker(storedValue: MutableState<Boolean>) {
    PrefsViewState.setLogoPickerShown(storedValue, false)
  }

  @Composable
  operator fun invoke() {
    // The dismiss callback is created once and kept in the composition slot.
    val remembered: Any? = remember {
      // Remembered without a key, so the lambda keeps the state captured on first composition even
      // if the pane is later built with another one.
      val created: Any = { closePicker(state) }
      created
    }
    @Suppress("UNCHECKED_CAST")
    val close = remembered as () -> Unit
    NativeBuffer.LogoPickerView(close, Modifier.width(340.dp))
  }
}
