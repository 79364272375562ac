package com.bravirix.meter

import b.c.e.aB
import b.c.f.j.N
import b.c.f.j.ap
import b.c.f.j.aq
import b.c.f.j.ar
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Measures the single child at a fixed design size and scales it uniformly to fit
 * the incoming constraints, centered. The available size is recorded in [sizeState].
 */
internal class AspectFitLayout(
    private val targetWidth: Float,
    private val targetHeight: Float,
    private val sizeState: aB,
) : ap {
    /**
     * Stores the incoming size in sizeState only when it differs, so an unchanged measure pass
     * causes no state write.
     */
    override fun a(
        measureScope: ar,
        measurables: List<N>,
        constraints: Long,
    ): aq {
        if (b.c.f.s.a.b(constraints) != b.c.f.s.p.a(getDpValue(sizeState)) ||
            b.c.f.s.a.d(constraints) != b.c.f.s.p.b(getDpValue(sizeState))
        ) {
            setDpValue(sizeState, b.c.f.s.r.a(b.c.f.s.a.b(constraints), b.c.f.s.a.d(constraints)))
        }
        val baseWidth = measureScope.a(targetWidth)
        val baseHeight = measureScope.a(targetHeight)
        // Child is always measured at the fixed design size
        val placeable = measurables.first().a(b.c.f.s.b_2.a(baseWidth, baseHeight))
        // The smaller of the two ratios keeps the child whole; e.g. 1000x500 space for an 800x600
        // design gives min(1.25, 0.833) = 0.833, scaling to 667x500.
        val scale = min(
            b.c.f.s.a.b(constraints).toFloat() / baseWidth,
            b.c.f.s.a.d(constraints).toFloat() / baseHeight,
        )
        val scaledWidth = (baseWidth * scale).roundToInt()
        val scaledHeight = (baseHeight * scale).roundToInt()
        // Never smaller than the scaled child, so the centering offsets below stay non-negative.
        val layoutWidth = b.c.f.s.a.b(constraints).coerceAtLeast(scaledWidth)
        val layoutHeight = b.c.f.s.a.d(constraints).coerceAtLeast(scaledHeight)
        return measureScope.a(layoutWidth, layoutHeight) {
            a(
                placeable,
                (layoutWidth - scaledWidth) / 2,
                (layoutHeight - scaledHeight) / 2,
            ) {
                d(scale)
                e(scale)
                // Scales from the top-left corner, so the placement offset alone centers the
                // scaled child.
                f(b.c.a.e.d(0f, 0f))
            }
        }
    }
}
