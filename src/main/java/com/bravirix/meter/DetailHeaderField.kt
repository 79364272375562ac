package com.bravirix.meter

import b.c.e.d_2
import b.c.f.v_2

internal class DetailHeaderField(private val shownState: b.c.e.aB) : Function2<Any?, Any?, Any?> {
  private fun set(storedValue: b.c.e.aB, storedValue2: String) {
    PrefsViewKt.setHeaderText(storedValue, storedValue2)
  }

  override fun invoke(p1: Any?, p2: Any?): Any? {
    val composer = p1 as b.c.e.o
    val changed = (p2 as Number).toInt()
    if ((changed and 3) == 2 && composer.c()) {
      composer.m()
    } else {
      val modifier = v_2.b
      val arrangement = b.c.b.c.a.c()
      // Children are stacked in a column; the same emit sequence as the row in the dismiss slot
      // follows.
      val measurePolicy = b.c.b.c.N.a(arrangement, b.c.f.c.m(), composer, 0)
      val compositeKeyHash = b.c.a.e.b(composer, 0)
      val localMap = composer.s()
      val materialized = b.c.f.p.a(composer, modifier)
      val factory = b.c.f.l.p.a()
      if (composer.a() !is d_2) {
        b.c.a.e.d()
      }
      composer.n()
      if (composer.b()) {
        composer.a(factory)
      } else {
        composer.o()
      }
      b.c.e.cb.a(composer, measurePolicy, b.c.f.l.p.d())
      b.c.e.cb.a(composer, localMap, b.c.f.l.p.c())
      val setCompositeKeyHash = b.c.f.l.p.e()
      if (composer.b() || composer.r() != compositeKeyHash) {
        val hashKey: Any = compositeKeyHash
        composer.a(hashKey)
        composer.a(hashKey, setCompositeKeyHash)
      }
      b.c.e.cb.a(composer, materialized, b.c.f.l.p.b())
      b.c.d.cA.a("Shown in the header (optional)", null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false,
          0, 0, null, b.c.d.af.b(composer, b.c.d.af.b).n(), composer, 6, 0, 65534)
      // Read during composition, so each edit to the header text recomposes this field with the
      // new value.
      val text = PrefsViewKt.getHeaderText(shownState)
      composer.b(1308364139)
      val cached = composer.r()
      val remembered: Any?
      if (cached === b.c.e.p.a()) {
        // Each keystroke writes straight to the shared header text that the confirm action later
        // trims and saves.
        val created: Any = { value: String -> set(shownState, value) }
        composer.a(created)
        remembered = created
      } else {
        remembered = cached
      }
      @Suppress("UNCHECKED_CAST")
      val onValueChange = remembered as (String) -> Unit
      composer.h()
      // The placeholder is shown only while the text is empty.
      b.c.d.aG.a(text, onValueChange, null, false, false, null, null, `ComposableSingletons$DetailPaneKt`.headerPlaceholder(),
          null, null, null, null, null, false, null,
          null, null, false, 0, 0, null, null, null, composer, 12582960, 0, 0, 8388476)
      composer.p()
    }
    return Unit
  }
}
