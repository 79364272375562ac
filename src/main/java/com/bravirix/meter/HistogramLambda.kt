package com.bravirix.meter

import b.c.e.o
import b.c.f.g.n

internal class HistogramLambda(private val settings: AppSettings) : Function2<o, Int, Unit> {
  override fun invoke(composer: o, changed: Int) {
    // When the composer reports that nothing changed and it may skip, the icon is not redrawn.
    if ((changed and 3) == 2 && composer.c()) {
      composer.m()
    } else {
      val icon = b.c.c.a.a.h.a(b.c.c.a.b_2.a)
      composer.b(-313888664)
      // The tint and the background alpha (0.2 against 0.1) mark the histogram style as the active
      // one.
      val tint = if (AppSettings.meterStyle == MeterStyle.HISTO) {
        b.c.d.af.a(composer, b.c.d.af.b).a()
      } else {
        n.e()
      }
      composer.h()
      b.c.d.Y.a(
        icon,
        "Loudness histogram",
        b.c.b.c.aF.a(
          b.c.b.z.a(
            b.c.f.v_2.b,
            n.e().a(if (AppSettings.meterStyle == MeterStyle.HISTO) 0.2f else 0.1f),
            b.c.b.g.h.a(b.c.f.s.e(2.0f)),
          ),
          b.c.f.s.e(4.0f),
        ),
        tint,
        composer,
        48,
        0,
      )
    }
  }
}
