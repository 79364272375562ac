package com.bravirix.meter

import kotlin.jvm.functions.Function2

/**
 * Innermost content lambda of ChannelNamesEditorDialog; places ChannelNamesEditorContent in a
 * container with 12-unit corners and a fixed dark background color.
 */
class ChannelNamesEditorItemLambda(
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
            composer.m()
            return
        }
        if (b.c.e.y.a()) {
            val traceInfo = "com.sampledev.meter.ChannelNamesEditorDialog.<anonymous>.<anonymous>.<anonymous> (PrefsView.kt:1109)"
            val dirty2 = -1
            val dirty1 = changed
            val traceKey = 1523984788
        }
        // The color is fully opaque, since the top byte is FF.
        val color = b.c.f.g.r.a(0xFF1C1C1E)
        // The corner shape is built from 12.0f, and content is ChannelNamesEditorContent under key
        // 500717337. The trailing 12583296 and 121 are passed to b.c.d.cd.a as they stand.
        b.c.d.cd.a(
            null,
            b.c.b.g.h.a(b.c.f.s.e.c(12.0f)),
            color,
            0L,
            0.0f,
            0.0f,
            null,
            b.c.e.d.v.a(500717337, true, ChannelNamesEditorContent(items, group, onConfirm, prefs), composer, 54) as Function2<b.c.e.o, Int, Unit>,
            composer,
            12583296,
            121
        )
        // This trailing check has an empty body.
        if (b.c.e.y.a()) {}
    }
}
