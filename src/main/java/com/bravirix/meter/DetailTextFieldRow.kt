package com.bravirix.meter

import b.c.e.d_2
import b.c.f.v_2

internal class DetailTextFieldRow(
  private val textState: AppSettings,
  private val shownState: b.c.e.aB
) : Function2<Any?, Any?, Any?> {
  private fun clear(textState: AppSettings, storedValue: b.c.e.aB) {
    AppSettings.setStudioName("")
    textState.saveSettings()
    PrefsViewKt.setHeaderDialogShown(storedValue, false)
  }

  private fun close(storedValue: b.c.e.aB) {
    PrefsViewKt.setHeaderDialogShown(storedValue, false)
  }

  @Suppress("UNCHECKED_CAST")
  override fun invoke(p1: Any?, p2: Any?): Any? {
    val composer = p1 as b.c.e.o
    val changed = (p2 as Number).toInt()
    if ((changed and 3) == 2 && composer.c()) {
      composer.m()
    } else {
      val modifier = v_2.b
      val arrangement = b.c.b.c.a.a()
      val measurePolicy = b.c.b.c.aV.a(arrangement, b.c.f.c.j(), composer, 0)
      val compositeKeyHash = b.c.a.e.b(composer, 0)
      val localMap = composer.s()
      val materialized = b.c.f.p.a(composer, modifier)
      val factory = b.c.f.l.p.a()
      // The node is only emitted when the applier is of the expected type; otherwise the
      // invalid-applier path is taken first.
      if (composer.a() !is d_2) {
        b.c.a.e.d()
      }
      composer.n()
      // A node is created only while inserting; on recomposition the existing node is reused.
      if (composer.b()) {
        composer.a(factory)
      } else {
        composer.o()
      }
      b.c.e.cb.a(composer, measurePolicy, b.c.f.l.p.d())
      b.c.e.cb.a(composer, localMap, b.c.f.l.p.c())
      val setCompositeKeyHash = b.c.f.l.p.e()
      // The key hash is written on insertion or when the stored one differs, avoiding a redundant
      // set on every pass.
      if (composer.b() || composer.r() != compositeKeyHash) {
        val hashKey: Any = compositeKeyHash
        composer.a(hashKey)
        composer.a(hashKey, setCompositeKeyHash)
      }
      b.c.e.cb.a(composer, materialized, b.c.f.l.p.b())
      // This group wraps the conditional so the slot layout stays consistent whether or not the
      // clear button is present.
      composer.b(1308381937)
      // The clear button is only offered while a name is stored.
      if (AppSettings.getStudioName().length > 0) {
        composer.b(1308384538)
        // Rekeyed on the settings instance because the clear callback calls its save method.
        val settingsChanged = composer.c(textState)
        val cachedClear = composer.r()
        val rememberedClear: Any?
        if (settingsChanged || cachedClear === b.c.e.p.a()) {
          val created: Any = { clear(textState, shownState) }
          composer.a(created)
          rememberedClear = created
        } else {
          rememberedClear = cachedClear
        }
        val clear = rememberedClear as () -> Unit
        composer.h()
        b.c.d.z.b(clear, null, false, null, null, null, null, null, null,
            `ComposableSingletons$DetailPaneKt`.clearLabel(), composer, 805306368, 510)
      }
      composer.h()
      composer.b(1308394291)
      // Closing only needs the visibility state, so it is cached once with no key.
      val cachedClose = composer.r()
      val rememberedClose: Any?
      if (cachedClose === b.c.e.p.a()) {
        val created: Any = { close(shownState) }
        composer.a(created)
        rememberedClose = created
      } else {
        rememberedClose = cachedClose
      }
      val close = rememberedClose as () -> Unit
      composer.h()
      b.c.d.z.b(close, null, false, null, null, null, null, null, null,
          `ComposableSingletons$DetailPaneKt`.cancelLabel(), composer, 805306374, 510)
      composer.p()
    }
    return Unit
  }
}
