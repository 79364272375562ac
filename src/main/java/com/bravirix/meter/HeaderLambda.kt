package com.bravirix.meter

import b.c.b.c.aY
import b.c.e.o

internal class HeaderLambda(private val channels: List<Any>, private val settings: AppSettings) : Function3<aY, o, Int, Unit> {
  override fun invoke(
    scope: aY,
    composer: o,
    changed: Int,
  ) {
    // Skips recomposition when the changed bits say the inputs are unchanged and the composer
    // allows skipping.
    if ((changed and 0x11) == 16 && composer.c()) {
      composer.m()
    } else {
      GroupedMetrics(channels, settings, composer, 64)
    }
  }
}
