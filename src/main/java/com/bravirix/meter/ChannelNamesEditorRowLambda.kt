package com.bravirix.meter

import kotlin.jvm.functions.Function2

/**
 * Second-level content lambda of ChannelNamesEditorDialog; wraps [ChannelNamesEditorItemLambda] in ComposeHost2.
 */
class ChannelNamesEditorRowLambda(
    private val items: List<ChannelSpec>,
    private val group: b.c.e.f.G,
    private val onConfirm: () -> Unit,
    private val prefs: AppSettings
) : Function2<b.c.e.o, Int, Unit> {

    override fun invoke(
        composer: b.c.e.o,
        changed: Int
    ) {
        // Skips when the low two bits of changed equal 2 and composer.c() is true.
        val skip = changed and 3 == 2 && composer.c()
        if (skip) {
            // composer.m() is called before the early return.
            composer.m()
            return
        }
        // The trace values are only local variables and are never passed on.
        if (b.c.e.y.a()) {
            val traceInfo = "com.sampledev.meter.ChannelNamesEditorDialog.<anonymous>.<anonymous> (PrefsView.kt:1108)"
            val dirty2 = -1
            val dirty1 = changed
            val traceKey = 104343280
        }
        // The key passed to b.c.e.d.v.a must match ChannelNamesEditorItemLambda's trace key,
        // 1523984788.
        ComposeHost2.wrap(
            b.c.e.d.v.a(1523984788, true, ChannelNamesEditorItemLambda(items, group, onConfirm, prefs), composer, 54) as Function2<b.c.e.o, Int, Unit>,
            composer,
            6
        )
        if (b.c.e.y.a()) {}
    }
}
