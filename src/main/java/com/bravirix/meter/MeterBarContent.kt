package com.bravirix.meter

import b.c.e.d_2
import b.c.f.v_2

internal class MeterBarContent(
  private val stereo: Boolean,
  private val settings: AppSettings,
  private val meter: ChannelInfo,
  private val channel: ColorThreshold,
  private val levelDb: Double,
  private val threshold: Double,
  private val barShape: b.c.f.r.bj,
  private val label: String,
  barCount: Int,
  barStroke: Float
) : (b.c.b.c.L, b.c.e.o, Int) -> Unit {

  private val visibleBars = 40
  private val strokeWidth = 3.0f

  override fun invoke(scope: b.c.b.c.L, composer: b.c.e.o, changed: Int) {
    var dirty = changed
    // Bit pattern 6 means the caller gave no stability info for scope, so it is checked here: 4 if
    // changed, 2 if same.
    if ((changed and 6) == 0) {
      dirty = dirty or if (composer.b(scope)) 4 else 2
    }
    // When no relevant input changed and the composer may skip, the previous output is kept and
    // nothing is emitted.
    if ((dirty and 0x13) == 18 && composer.c()) {
      composer.m()
      return
    }
    val density = composer.a(b.c.f.m.g.c()) as b.c.f.s.c
    // Moves the label up by about 38% of the incoming height, or 39.4% when dial loudness is
    // shown.
    val verticalPadding = density.b(-(if (AppSettings.isShowDialLoudness) 0.394f else 0.38f) * b.c.f.s.a.d(scope.a()))

    // Outer box filling the available space
    val outerModifier = b.c.b.c.bb.c(v_2.b, 0.0f, 1)
    val outerPolicy = b.c.b.c.w.a(b.c.f.c.e(), false)
    val outerHash = b.c.a.e.b(composer, 0)
    val outerLocals = composer.s()
    val outerMaterialized = b.c.f.p.a(composer, outerModifier)
    val outerFactory = b.c.f.l.p.a()
    // Nodes can only be emitted under the expected applier; otherwise the helper is called first.
    if (composer.a() !is d_2) {
      b.c.a.e.d()
    }
    composer.n()
    // While inserting, the node is created from the factory; on recomposition the existing node is
    // reused.
    if (composer.b()) {
      composer.a(outerFactory)
    } else {
      composer.o()
    }
    b.c.e.cb.a(composer, outerPolicy, b.c.f.l.p.d())
    b.c.e.cb.a(composer, outerLocals, b.c.f.l.p.c())
    val setOuterHash = b.c.f.l.p.e()
    // The composite hash is written again only on insert or when it differs from the stored one.
    if (composer.b() || composer.r() != outerHash) {
      composer.a(outerHash)
      composer.a(outerHash, setOuterHash)
    }
    b.c.e.cb.a(composer, outerMaterialized, b.c.f.l.p.b())

    // Inner box shifted vertically, holding the label
    val innerModifier = b.c.b.c.av.a(v_2.b, 0.0f, verticalPadding, 1)
    val innerPolicy = b.c.b.c.w.a(b.c.f.c.a(), false)
    val innerHash = b.c.a.e.b(composer, 0)
    val innerLocals = composer.s()
    val innerMaterialized = b.c.f.p.a(composer, innerModifier)
    val innerFactory = b.c.f.l.p.a()
    if (composer.a() !is d_2) {
      b.c.a.e.d()
    }
    composer.n()
    if (composer.b()) {
      composer.a(innerFactory)
    } else {
      composer.o()
    }
    b.c.e.cb.a(composer, innerPolicy, b.c.f.l.p.d())
    b.c.e.cb.a(composer, innerLocals, b.c.f.l.p.c())
    val setInnerHash = b.c.f.l.p.e()
    if (composer.b() || composer.r() != innerHash) {
      composer.a(innerHash)
      composer.a(innerHash, setInnerHash)
    }
    b.c.e.cb.a(composer, innerMaterialized, b.c.f.l.p.b())
    MeterLabel(label, composer, 0)
    // Closes the inner box and then the outer box, in reverse order of opening.
    composer.p()
    composer.p()

    // Canvas with rounded corners drawing the bar
    val canvasModifier = b.c.a.e.a(b.c.b.c.bb.c(v_2.b, 0.0f, 1), b.c.b.g.h.a(b.c.f.s.e.c(4.0f)))
    composer.b(673205717)
    // Every captured value is compared so the cached draw lambda is rebuilt whenever any draw
    // input changes.
    val invalid = composer.b(stereo) or composer.c(settings) or composer.c(meter) or composer.c(channel) or
      composer.a(levelDb) or composer.a(threshold) or composer.b(barShape) or composer.b(label)
    val cached = composer.r()
    val onDraw: (b.c.f.g.b.i) -> Unit
    // Reuses the remembered lambda only if inputs match and a real value, not the empty marker,
    // was stored.
    if (!invalid && cached !== b.c.e.p.a()) {
      @Suppress("UNCHECKED_CAST")
      onDraw = cached as (b.c.f.g.b.i) -> Unit
    } else {
      onDraw = { drawScope ->
        drawMeter(stereo, visibleBars, strokeWidth, settings, meter, channel, levelDb, threshold, barShape, label, drawScope)
      }
      composer.a(onDraw)
    }
    // Ends the group opened with the fixed key above; start and end must stay paired.
    composer.h()
    b.c.b.K.a(canvasModifier, onDraw, composer, 0)
  }
}

private fun drawMeter(
  stereo: Boolean,
  visibleBars: Int,
  strokeWidth: Float,
  settings: AppSettings,
  meter: ChannelInfo,
  channel: ColorThreshold,
  levelDb: Double,
  threshold: Double,
  barShape: b.c.f.r.bj,
  label: String,
  drawScope: b.c.f.g.b.i
) {
  // Stereo uses shorter segment extents (25/50 versus 30/60) so two bars fit the space.
  val smallExtent = drawScope.c(b.c.f.s.e.c(if (stereo) 25 else 30))
  val largeExtent = drawScope.c(b.c.f.s.e.c(if (stereo) 50 else 60))
  val layout = BarLayout(b.c.f.f.j.b(drawScope.g()), visibleBars, strokeWidth)
  val segments = buildSegments(drawScope.g(), smallExtent, largeExtent, layout, visibleBars)
  val inputLevel = AppSettings.meterScale.toScale(meter.inputLevelValue)
  val displayLevel = AppSettings.meterScale.toScale(meter.displayLevelValue)
  val mixLevel = AppSettings.meterScale.toScale(meter.mixLevelValue)
  // The channel's thresholds are refreshed before segment states and colours are computed from
  // them.
  channel.update(visibleBars, levelDb, threshold, settings)
  drawSegments(
    drawScope,
    segments,
    segmentStates(inputLevel, displayLevel, mixLevel, levelDb, threshold, visibleBars, settings),
    channel,
    settings,
    inputLevel,
    displayLevel,
    levelDb,
    threshold,
    visibleBars
  )
  if (AppSettings.isShowScale) {
    drawScaleLabels(drawScope, barShape, layout, levelDb, threshold, label, settings)
  }
}
