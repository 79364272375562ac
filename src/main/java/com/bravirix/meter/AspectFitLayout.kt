/*
 * Each measure pass first syncs sizeState with the incoming max size, then measures the child at
 * the design size converted from dp to pixels. The smaller of the two axis ratios becomes one
 * uniform scale. That scale is applied through a graphics layer, so the child keeps its
 * design-size layout while appearing resized and centered in the available box.
 */
package com.bravirix.meter

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Measures the single child at a fixed design size and scales it uniformly to fit
 * the incoming constraints, centered. The available size is recorded in [sizeState].
 */
internal class AspectFitLayout(
    private val targetWidth: Float,
    private val targetHeight: Float,
    private val sizeState: MutableState<IntSize>,
) : MeasurePolicy {
    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints,
    ): MeasureResult {
        // Writes to sizeState only when the max size differs, so an unchanged size causes no state
        // write.
        if (constraints.maxWidth != getSizeValue(sizeState).width ||
            constraints.maxHeight != getSizeValue(sizeState).height
        ) {
            setSizeValue(sizeState, IntSize(constraints.maxWidth, constraints.maxHeight))
        }
        val baseWidth = targetWidth.dp.roundToPx()
        val baseHeight = targetHeight.dp.roundToPx()
        // Child is always measured at the fixed design size
        val placeable = measurables.first().measure(Constraints.fixed(baseWidth, baseHeight))
        // The smaller ratio keeps the whole child visible: design 1000x500 in 800x800 gives
        // min(0.8, 1.6) = 0.8, so the child shows at 800x400, placed at offset (0, 200).
        val scale = min(
            constraints.maxWidth.toFloat() / baseWidth,
            constraints.maxHeight.toFloat() / baseHeight,
        )
        val scaledWidth = (baseWidth * scale).roundToInt()
        val scaledHeight = (baseHeight * scale).roundToInt()
        val layoutWidth = constraints.maxWidth.coerceAtLeast(scaledWidth)
        val layoutHeight = constraints.maxHeight.coerceAtLeast(scaledHeight)
        return layout(layoutWidth, layoutHeight) {
            placeable.placeWithLayer(
                (layoutWidth - scaledWidth) / 2,
                (layoutHeight - scaledHeight) / 2,
            ) {
                scaleX = scale
                scaleY = scale
                // Scaling from the top-left corner keeps the scaled child's top-left at the
                // centering offset.
                transformOrigin = TransformOrigin(0f, 0f)
            }
        }
    }
}

private fun getSizeValue(state: MutableState<IntSize>): IntSize = state.value

private fun setSizeValue(state: MutableState<IntSize>, size: IntSize) {
    state.value = size
}
