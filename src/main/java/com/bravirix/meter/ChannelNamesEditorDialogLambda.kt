package com.bravirix.meter

import kotlin.jvm.functions.Function2

/**
 * Outer content lambda of ChannelNamesEditorDialog; wraps [ChannelNamesEditorRowLambda] in [scaledDialogSurface].
 */
class ChannelNamesEditorDialogLambda(
    private val items: List<ChannelSpec>,
    private val group: b.c.e.f.G,
    private val onConfirm: () -> Unit,
    private val prefs: AppSettings
) : Function2<b.c.e.o, Int, Unit> {

    override fun invoke(
        composer: b.c.e.o,
        changed: Int
    ) {
        // When the low two bits of changed equal 2 and composer.c() is true, the body is skipped.
        val skip = changed and 3 == 2 && composer.c()
        if (skip) {
            // Skipping still calls composer.m() before returning, so the composer is told about
            // the skip.
            composer.m()
            return
        }
        // These trace values sit only in locals, so the block has no effect.
        if (b.c.e.y.a()) {
            val traceInfo = "com.sampledev.meter.ChannelNamesEditorDialog.<anonymous> (PrefsView.kt:1107)"
            val dirty2 = -1
            val dirty1 = changed
            val traceKey = -1757954032
        }
        // The key passed to b.c.e.d.v.a must match ChannelNamesEditorRowLambda's own trace key.
        scaledDialogSurface(
            b.c.e.d.v.a(104343280, true, ChannelNamesEditorRowLambda(items, group, onConfirm, prefs), composer, 54) as Function2<b.c.e.o, Int, Unit>,
            composer,
            6
        )
        if (b.c.e.y.a()) {}
    }
}
