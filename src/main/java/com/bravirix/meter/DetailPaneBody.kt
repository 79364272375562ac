package com.bravirix.meter

internal class DetailPaneBody(
  private val shownState: b.c.e.aB,
  private val textState: AppSettings,
  private val peakState: b.c.e.aB
) : Function2<Any?, Any?, Any?> {
  private fun clearShown(storedValue: b.c.e.aB) {
    PrefsViewKt.setHeaderDialogShown(storedValue, false)
  }

  @Suppress("UNCHECKED_CAST")
  override fun invoke(p1: Any?, p2: Any?): Any? {
    val composer = p1 as b.c.e.o
    val changed = (p2 as Number).toInt()
    if ((changed and 3) == 2 && composer.c()) {
      composer.m()
    } else {
      composer.b(265909)
      val cached = composer.r()
      val remembered: Any?
      if (cached === b.c.e.p.a()) {
        val created: Any = { clearShown(shownState) }
        composer.a(created)
        remembered = created
      } else {
        remembered = cached
      }
      val onDismiss = remembered as () -> Unit
      composer.h()
      // Confirm and dismiss slots are wrapped as composable lambdas with fixed keys so their group
      // identity stays stable between recompositions.
      val confirmButton = b.c.e.d.v.a(-743967532, true, DetailTextField(textState, peakState, shownState),
          composer, 54) as (b.c.e.o, Int) -> Unit
      val dismissButton = b.c.e.d.v.a(-1355236590, true, DetailTextFieldRow(textState, shownState),
          composer, 54) as (b.c.e.o, Int) -> Unit
      // Unused optional slots are passed as null or zero and the trailing mask marks them as
      // defaulted.
      b.c.d.r.a(onDismiss, confirmButton, null, dismissButton, null, `ComposableSingletons$DetailPaneKt`.dialogTitle(),
          b.c.e.d.v.a(2022827119, true, DetailHeaderField(peakState), composer, 54) as (b.c.e.o, Int) -> Unit,
          null, 0L, 0L, 0L, 0L, 0.0f, null,
          composer, 1772598, 0, 16276)
    }
    return Unit
  }
}
