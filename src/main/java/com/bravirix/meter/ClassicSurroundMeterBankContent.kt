package com.bravirix.meter

import b.c.e.Applier
import b.c.e.Composer
import b.c.e.Updater
import b.c.f.Modifier
import kotlin.jvm.functions.Function3

/**
 * Composable body that lays out a row of meters for the given channel layout. It picks the compact
 * or regular variant for each layout.
 */
internal class ClassicSurroundMeterBankContent(
    private val format: ChannelLayout,
    private val compact: Boolean,
    private val segments: b.c.e.f.G,
    private val config: AppSettings,
    private val meterStyle: ColorThreshold,
    private val spacing: Float,
    private val atmosState: AtmosRenderMode,
) : Function3<MeterPadding, Composer, Int, Unit> {
    /**
     * The padding values are compared only when the caller left their change bits at zero. A
     * result of 4 means changed and 2 means unchanged.
     */
    override fun invoke(paddingValues: MeterPadding, composer: Composer, changed: Int) {
        var dirty = changed
        if ((changed and 6) == 0) {
            dirty = dirty or (if (composer.changed(paddingValues)) 4 else 2)
        }
        // The group is skipped only when the padding is unchanged and the composer allows
        // skipping.
        if ((dirty and 0x13) == 18 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (b.c.e.y.a()) {
                val traceInfo = "com.bravirix.meter.ClassicSurroundMeterBank.<anonymous> (ClassicSurroundMeterBank.kt:50)"
            }
            // Row holding the meters for the current channel layout
            val clazz = b.c.b.c.bb.c(Modifier.b, 0.0f, 1)
            val exampleMovement = b.c.b.c.a.e()
            val position = b.c.b.c.aV.a(exampleMovement, b.c.f.c.j(), composer, 6)
            val outerMeterLayout = b.c.a.e.b(composer, 0)
            val density = composer.currentCompositionLocalMap
            val density2 = b.c.f.p.a(composer, clazz)
            val rowFactory = b.c.f.l.p.a()
            if (composer.applier !is Applier<*>) {
                b.c.a.e.d()
            }
            composer.startReusableNode()
            if (composer.inserting) {
                composer.createNode(rowFactory)
            } else {
                composer.useNode()
            }
            Updater.a(composer, position, b.c.f.l.p.d())
            Updater.a(composer, density, b.c.f.l.p.c())
            val setResolvedDensity = b.c.f.l.p.e()
            if (composer.inserting || composer.rememberedValue() != outerMeterLayout) {
                composer.updateRememberedValue(outerMeterLayout)
                composer.apply(outerMeterLayout, setResolvedDensity)
            }
            Updater.a(composer, density2, b.c.f.l.p.b())
            // The padding change bits are shifted from the low slot into the slot of the fifth
            // parameter, matching where paddingValues sits in the meter calls. 0x40 adds a fixed
            // flag for the config argument.
            val meterFlags = 0x40 or (0xe000 and (dirty shl 12))
            // Each branch opens its own group with a distinct key, so switching layout replaces
            // the meters instead of reusing nodes of another layout.
            when (format) {
                ChannelLayout.Surround -> {
                    composer.b(1125736956)
                    if (compact) {
                        composer.b(1125737310)
                        SurroundMetersCompact(segments as List<*>, config, meterStyle, spacing, paddingValues, composer, meterFlags)
                        composer.h()
                    } else {
                        composer.b(1125738940)
                        SurroundMeters(segments as List<*>, config, meterStyle, spacing, paddingValues, composer, meterFlags)
                        composer.h()
                    }
                    composer.h()
                }
                ChannelLayout.Surround7 -> {
                    composer.b(1125741662)
                    if (compact) {
                        composer.b(1125742015)
                        Surround7MetersCompact(segments as List<*>, config, meterStyle, spacing, paddingValues, composer, meterFlags)
                        composer.h()
                    } else {
                        composer.b(1125743677)
                        Surround7Meters(segments as List<*>, config, meterStyle, spacing, paddingValues, composer, meterFlags)
                        composer.h()
                    }
                    composer.h()
                }
                // The Atmos layouts take the Atmos render mode instead of the colour threshold
                // style, and they have no compact variant.
                ChannelLayout.Atmos -> {
                    composer.b(1125746235)
                    AtmosMeters(segments as List<*>, config, atmosState, spacing, paddingValues, composer, meterFlags)
                    composer.h()
                }
                ChannelLayout.Atmos9 -> {
                    composer.b(1125748764)
                    Atmos9Meters(segments as List<*>, config, atmosState, spacing, paddingValues, composer, meterFlags)
                    composer.h()
                }
                else -> {
                    composer.b(538539503)
                    composer.h()
                }
            }
            // This closes the row node opened by startReusableNode above.
            composer.endNode()
            if (b.c.e.y.a()) {
            }
        }
    }
}
