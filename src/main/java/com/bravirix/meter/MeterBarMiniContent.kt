package com.bravirix.meter

import b.c.e.Applier
import b.c.e.Composer
import b.c.e.Updater
import b.c.f.Modifier
import kotlin.jvm.functions.Function3

/**
 * Composable body for one meter bar, run as the content lambda of a box whose constraints size the
 * meter. Inputs are captured at construction, and the draw block below is rebuilt only when one of
 * them changes.
 */
internal class MeterBarMiniContent(
    private val mini: Boolean,
    private val config: AppSettings,
    private val values: ChannelInfo,
    private val drawState: HistogramCache,
    private val peak: Double,
    private val rms: Double,
    private val label: String,
    segmentCount: Int,
    lineWidth: Float,
) : Function3<b.c.b.c.L, Composer, Int, Unit> {
    // Fixed segment count and line width; the matching constructor arguments are not used.
    private val segmentCount: Int = 25
    private val lineWidth: Float = 3.0f

    /**
     * Bits 1 and 2 of changed hold the stability state of the box scope. When they are zero the
     * scope is compared here, adding 4 if it changed and 2 if not.
     */
    override fun invoke(boxWithConstraints: b.c.b.c.L, composer: Composer, changed: Int) {
        var dirty = changed
        if ((changed and 6) == 0) {
            dirty = dirty or (if (composer.changed(boxWithConstraints)) 4 else 2)
        }
        // Masking with 0x13 and comparing to 18 means the scope is unchanged and no forced
        // recomposition is pending. Only then can the whole group be skipped.
        if ((dirty and 0x13) == 18 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (b.c.e.y.a()) {
                val traceInfo = "com.bravirix.meter.MeterBarMini.<anonymous>.<anonymous> (ChannelMeterView.kt:601)"
            }
            composer.b(-1642221980)
            // Mini meters use a fixed 21 dp height. Otherwise the height is a negative share of
            // the box's maximum height: 0.39 in compact mode and 0.373 otherwise, scaled by the
            // consumed local.
            val meterHeight: Float = if (mini) {
                b.c.f.s.e.c(21.0f)
            } else {
                val meaningfulHeight = composer.consume(b.c.f.m.g.c())
                meaningfulHeight.b(-(if (AppSettings.isCompactMode()) 0.39f else 0.373f) * b.c.f.s.a.d(boxWithConstraints.a()))
            }
            composer.h()

            // Outer box holding the label
            val justifiedHeight = b.c.b.c.bb.c(Modifier.b, 0.0f, 1)
            val layoutBase = if (mini) b.c.f.c.a() else b.c.f.c.e()
            val outerPolicy = b.c.b.c.w.a(layoutBase, false)
            val outerMeterLayout = b.c.a.e.b(composer, 0)
            val density = composer.currentCompositionLocalMap
            val density2 = b.c.f.p.a(composer, justifiedHeight)
            val outerFactory = b.c.f.l.p.a()
            // Emitting a layout node requires a real applier. When there is none, the error path
            // is taken before any node is created.
            if (composer.applier !is Applier<*>) {
                b.c.a.e.d()
            }
            composer.startReusableNode()
            // A node is created only on first insertion. On recomposition the existing node is
            // reused and only its properties are updated.
            if (composer.inserting) {
                composer.createNode(outerFactory)
            } else {
                composer.useNode()
            }
            Updater.a(composer, outerPolicy, b.c.f.l.p.d())
            Updater.a(composer, density, b.c.f.l.p.c())
            val setResolvedDensity = b.c.f.l.p.e()
            // The compound key is reapplied only when inserting or when it differs from the
            // remembered one, so unchanged nodes skip the setter.
            if (composer.inserting || composer.rememberedValue() != outerMeterLayout) {
                composer.updateRememberedValue(outerMeterLayout)
                composer.apply(outerMeterLayout, setResolvedDensity)
            }
            Updater.a(composer, density2, b.c.f.l.p.b())

            // Label box, padded by the meter height
            val labelPadding = b.c.b.c.av.a(Modifier.b, if (mini) b.c.f.s.e.c(21.0f) else b.c.f.s.e.c(0.0f), meterHeight)
            val labelPolicy = b.c.b.c.w.a(b.c.f.c.a(), false)
            val labelKeyHash = b.c.a.e.b(composer, 0)
            val labelLocals = composer.currentCompositionLocalMap
            val labelModifier = b.c.f.p.a(composer, labelPadding)
            val labelFactory = b.c.f.l.p.a()
            if (composer.applier !is Applier<*>) {
                b.c.a.e.d()
            }
            composer.startReusableNode()
            if (composer.inserting) {
                composer.createNode(labelFactory)
            } else {
                composer.useNode()
            }
            Updater.a(composer, labelPolicy, b.c.f.l.p.d())
            Updater.a(composer, labelLocals, b.c.f.l.p.c())
            val setLabelKeyHash = b.c.f.l.p.e()
            if (composer.inserting || composer.rememberedValue() != labelKeyHash) {
                composer.updateRememberedValue(labelKeyHash)
                composer.apply(labelKeyHash, setLabelKeyHash)
            }
            Updater.a(composer, labelModifier, b.c.f.l.p.b())
            // The label is emitted inside two nested nodes, and both endNode calls must match the
            // two startReusableNode calls above.
            MeterLabel(label, composer, 0)
            composer.endNode()
            composer.endNode()

            val meterGeometry = b.c.a.e.a(b.c.b.c.bb.c(Modifier.b, 0.0f, 1), b.c.b.g.h.a(b.c.f.s.e.c(4.0f)))
            composer.b(-1642199839)
            val changed7 = composer.changed(mini)
            val changed8 = composer.changedInstance(config)
            val changed2 = composer.changedInstance(values)
            val changed3 = composer.changedInstance(drawState)
            val changed4 = composer.changed(peak)
            val changed5 = composer.changed(rms)
            // Each input that affects drawing takes part in the check. Leaving one out would let a
            // stale draw block keep drawing old levels.
            val invalid = changed7 or changed8 or changed2 or changed3 or changed4 or changed5
            // Draw block is remembered while its inputs stay the same
            val cachedDraw = composer.rememberedValue()
            val invalid2: (b.c.f.g.b.i) -> Unit
            // Composer.Empty marks that nothing is remembered yet, for example on first
            // composition. That case must build a new block even when no input changed.
            if (!invalid && cachedDraw !== Composer.Empty) {
                @Suppress("UNCHECKED_CAST")
                invalid2 = cachedDraw as (b.c.f.g.b.i) -> Unit
            } else {
                invalid2 = { drawScope ->
                    layoutMeter(mini, segmentCount, lineWidth, config, values, drawState, peak, rms, drawScope)
                }
                composer.updateRememberedValue(invalid2)
            }
            composer.h()
            b.c.b.K.a(meterGeometry, invalid2, composer, 0)
            if (b.c.e.y.a()) {
            }
        }
    }

    /**
     * Draws the segmented bar inside the draw scope. The mini layout uses smaller insets, 18 dp at
     * the start and 40 dp at the end, instead of 32 dp and 64 dp.
     */
    private fun layoutMeter(
        mini: Boolean,
        segmentCount: Int,
        lineWidth: Float,
        settings: AppSettings,
        values: ChannelInfo,
        drawState: HistogramCache,
        peak: Double,
        rms: Double,
        drawScope: b.c.f.g.b.i,
    ) {
        val startInset = if (mini) drawScope.c(b.c.f.s.e.c(18.0f)) else drawScope.c(b.c.f.s.e.c(32.0f))
        val endInset = if (mini) drawScope.c(b.c.f.s.e.c(40.0f)) else drawScope.c(b.c.f.s.e.c(64.0f))
        val spec = SegmentSpec(b.c.f.f.j.b(drawScope.g()), segmentCount, lineWidth)
        val rects = segmentRects(drawScope.g(), startInset, endInset, spec, segmentCount)
        val lowPosition = AppSettings.levelScale().position(values.lowLevel)
        val midPosition = AppSettings.levelScale().position(values.midLevel)
        val highPosition = AppSettings.levelScale().position(values.highLevel)
        // The histogram cache is updated before colours are chosen, so drawSegments reads this
        // frame's peak and rms.
        drawState.update(segmentCount, peak, rms, settings)
        drawSegments(
            drawScope, rects,
            segmentColors(
                lowPosition, midPosition, highPosition, peak,
                rms, segmentCount, settings, VuSegmentsMiniRef
            ),
            drawState, settings, lowPosition, midPosition, peak, rms, segmentCount
        )
    }
}
