package com.bravirix.meter

import b.c.f.v_2

internal class DetailPaneTop(private val state: b.c.e.aB) : Function2<Any?, Any?, Any?> {
  private fun closePicker(storedValue: b.c.e.aB) {
    PrefsViewKt.setLogoPickerShown(storedValue, false)
  }

  override fun invoke(p1: Any?, p2: Any?): Any? {
    val composer = p1 as b.c.e.o
    val changed = (p2 as Number).toInt()
    // Bits 0 and 1 of the change mask equal to 2 means no argument changed, so when the composer
    // allows skipping the whole body is skipped.
    if ((changed and 3) == 2 && composer.c()) {
      composer.m()
    } else {
      composer.b(1308344333)
      // The dismiss callback is created once and kept in the composition slot.
      val cached = composer.r()
      val remembered: Any?
      if (cached === b.c.e.p.a()) {
        // Captures the state holder, not its value, so the one cached lambda stays valid across
        // recompositions.
        val created: Any = { closePicker(state) }
        composer.a(created)
        remembered = created
      } else {
        remembered = cached
      }
      @Suppress("UNCHECKED_CAST")
      val close = remembered as () -> Unit
      composer.h()
      LogoPickerViewKt.logoPickerView(close, b.c.b.c.bb.a(v_2.b, b.c.f.s.e.c(340.0f)), composer, 54, 0)
    }
    return Unit
  }
}
