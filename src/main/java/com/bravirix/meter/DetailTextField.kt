package com.bravirix.meter

internal class DetailTextField(
  private val textState: AppSettings,
  private val shownState: b.c.e.aB,
  private val peakState: b.c.e.aB
) : Function2<Any?, Any?, Any?> {
  private fun commit(
    storedValue: AppSettings,
    storedValue2: b.c.e.aB,
    storedValue3: b.c.e.aB
  ) {
    // Leading and trailing whitespace is dropped before storing, so a name of only spaces is saved
    // as empty.
    AppSettings.setStudioName(PrefsViewKt.getHeaderText(storedValue2).trim())
    // Saving comes before closing the dialog, so a dismissed dialog never leaves the name unsaved.
    storedValue.saveSettings()
    PrefsViewKt.setHeaderDialogShown(storedValue3, false)
  }

  override fun invoke(p1: Any?, p2: Any?): Any? {
    val composer = p1 as b.c.e.o
    val changed = (p2 as Number).toInt()
    if ((changed and 3) == 2 && composer.c()) {
      composer.m()
    } else {
      composer.b(969910191)
      // Rebuilt whenever the settings instance changes.
      val settingsChanged = composer.c(textState)
      val cached = composer.r()
      val remembered: Any?
      if (settingsChanged || cached === b.c.e.p.a()) {
        val created: Any = { commit(textState, shownState, peakState) }
        composer.a(created)
        remembered = created
      } else {
        remembered = cached
      }
      @Suppress("UNCHECKED_CAST")
      val commit = remembered as () -> Unit
      composer.h()
      b.c.d.z.b(commit, null, false, null, null, null, null, null, null,
          `ComposableSingletons$DetailPaneKt`.saveLabel(), composer, 805306368, 510)
    }
    return Unit
  }
}
