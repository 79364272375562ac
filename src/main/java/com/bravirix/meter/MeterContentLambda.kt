package com.bravirix.meter

import b.c.e.o
import b.c.f.v.aI
import kotlinx.coroutines.CoroutineScope

internal class MeterContentLambda(
    private val audioState: aI,
) : (b.c.b.b.a, o, Int) -> Unit {
    override fun invoke(wS: b.c.b.b.a, composer: o, changed: Int) {
        // Skips when the changed flags show nothing new and skipping is allowed.
        if ((changed and 0x11) == 16 && composer.c()) {
            composer.m()
            return
        }
        // Ensure window has a minimum size scaled by the current density
        val density = composer.a(b.c.f.m.g.c()) as b.c.f.s.c
        val d = density.a_()
        composer.b(-86191577)
        // Rebuilds the size effect only when the density changes, so the remembered effect keeps
        // its density.
        val densityChanged = composer.b(density)
        val cachedSizeEffect = composer.r()
        val sizeEffect = if (!densityChanged && cachedSizeEffect !== b.c.e.p.a()) {
            cachedSizeEffect
        } else {
            MinimumSizeEffect(density).also { composer.a(it) }
        }
        composer.h()
        // Keyed on the density scale, so the effect runs again whenever that value changes.
        b.c.e.ac.a(d, sizeEffect as suspend CoroutineScope.() -> Unit, composer, 0)

        val alwaysOnTop = AppSettings.isAlwaysOnTop()
        composer.b(-86170757)
        // A new effect instance is remembered for each distinct always-on-top value.
        val onTopChanged = composer.b(alwaysOnTop)
        val cachedOnTopEffect = composer.r()
        val onTopEffect = if (!onTopChanged && cachedOnTopEffect !== b.c.e.p.a()) {
            cachedOnTopEffect
        } else {
            AlwaysOnTopEffect(alwaysOnTop).also { composer.a(it) }
        }
        composer.h()
        // Re-runs when the setting flips, applying it to the window.
        b.c.e.ac.a(alwaysOnTop, onTopEffect as suspend CoroutineScope.() -> Unit, composer, 0)

        val running = audioState.b()
        composer.b(-86161684)
        // Compares audioState by identity, not by value, to decide whether to rebuild.
        val stateChanged = composer.c(audioState)
        val cachedToggleEffect = composer.r()
        val toggleEffect = if (!stateChanged && cachedToggleEffect !== b.c.e.p.a()) {
            cachedToggleEffect
        } else {
            ToggleRunEffect(audioState).also { composer.a(it) }
        }
        composer.h()
        // Keyed on running, so every change of audioState.b() reruns the toggle logic.
        b.c.e.ac.a(running, toggleEffect as suspend CoroutineScope.() -> Unit, composer, 0)

        val colors = b.c.d.G.b(0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L,
            0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, -1, 15, null)
        b.c.d.ag.a(colors, null, null, ComposableFunctionsD.themeContent(), composer, 3072, 6)
    }
}
