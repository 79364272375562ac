package com.bravirix.meter

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

internal class StudioNameDismissButtons(
  private val settings: AppSettings,
  private val dialogShown: MutableState<Boolean>
) {
  private fun clear(settings: AppSettings, dialogShown: MutableState<Boolean>) {
    AppSettings.setStudioName("")
    settings.saveSettings()
    PrefsViewState.setHeaderDialogShown(dialogShown, false)
  }

  private fun close(dialogShown: MutableState<Boolean>) {
    PrefsViewState.setHeaderDialogShown(dialogShown, false)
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
        // Rekeyed on the settings instance because the clear callback calls its save method.
        val rememberedClear: Any? = remember(settings) {
          val created: Any = { clear(settings, dialogShown) }
          created
        }
        val clear = rememberedClear as () -> Unit
        TextButton(clear,
            content = StudioNameDialogLabels.clearLabel())
      }
      // Closing only needs the visibility state, so it is cached once with no key.
      val rememberedClose: Any? = remember {
        val created: Any = { close(dialogShown) }
        created
      }
      val close = rememberedClose as () -> Unit
      TextButton(close,
          content = StudioNameDialogLabels.cancelLabel())
    }
  }
}
