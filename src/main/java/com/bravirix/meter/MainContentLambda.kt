package com.bravirix.meter

import b.c.e.o
import b.c.f.v.aI
import com.bravirix.meter.resources.Res
import com.bravirix.meter.resources.icon

/** Root lambda used by [main] to build the main window content. */
internal class MainContentLambda(
    private val audioState: aI,
) : (b.c.f.v.b_2, o, Int) -> Unit {
    override fun invoke(applicationScope: b.c.f.v.b_2, composer: o, changed: Int) {
        var dirty = changed
        // Adds the scope's changed flag only when the caller passed none, asking the composer
        // directly.
        if ((changed and 6) == 0) {
            dirty = dirty or if (composer.b(applicationScope)) 4 else 2
        }
        // Skips recomposition when nothing changed and the composer allows skipping.
        if ((dirty and 0x13) == 18 && composer.c()) {
            composer.m()
            return
        }
        composer.b(-592250585)
        val invalid = (dirty and 0xe) == 4
        val cached = composer.r()
        // Reuses the remembered close callback unless the scope changed or nothing is stored yet.
        val onClose = if (!invalid && cached !== b.c.e.p.a()) {
            cached
        } else {
            ExitAppReference(applicationScope).also { composer.a(it) }
        }
        composer.h()
        val iconPainter = org.jetbrains.a.a.m.a(Res.drawable.icon, composer, 0)
        // The title must match the string the window effects search for, or they find no frame.
        b.c.f.v.aP.a(
            onClose as () -> Unit, audioState, false, "UDP Audio Meter", iconPainter,
            false, false, false, false, false, false, null, null,
            b.c.e.d.v.a(382614004, true, MeterContentLambda(audioState), composer, 54),
            composer, 3072, 3072, 8164,
        )
    }
}
