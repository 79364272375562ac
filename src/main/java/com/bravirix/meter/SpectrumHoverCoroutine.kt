package com.bravirix.meter

import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.geometry.Offset
import androidx.compose.runtime.MutableState
import androidx.compose.foundation.gestures.detectDragGestures
import kotlin.math.abs

/**
 * Wraps a drag-detector call so this function suspends until the detector returns; the
 * cancel handler is left at its default.
 */
internal suspend fun SpectrumHoverCoroutine(
    pointerScope: PointerInputScope,
    levelsState: MutableState<*>,
    binXsState: MutableState<*>,
    hoverState: MutableState<*>
) {
    // Drag detector call with the cancel handler left at its default.
    pointerScope.detectDragGestures(
        { offset: Offset ->
            selectBinAt(levelsState, binXsState, hoverState, offset.packedValue)
        },
        { clearSelection(hoverState) },
        onDrag = { change: PointerInputChange, dragAmount: Offset ->
            selectBinOnDrag(levelsState, binXsState, hoverState, change, dragAmount)
        },
    )
}

/**
 * Drag start and every drag move go through here, so the selection follows the pointer's absolute
 * x.
 */
private fun selectBinAt(
    levelsState: MutableState<*>,
    binXsState: MutableState<*>,
    hoverState: MutableState<*>,
    packedPosition: Long
) {
    selectNearestBin(levelsState, binXsState, hoverState, packedPosition)
}

/**
 * Clears the hover selection by setting it to null.
 */
private fun clearSelection(hoverState: MutableState<*>) {
    setSelection(hoverState, null)
}

/**
 * Selection variant: consumes the change event via consume() before applying, and uses the change's own
 * position rather than dragAmount.
 */
private fun selectBinOnDrag(
    levelsState: MutableState<*>,
    binXsState: MutableState<*>,
    hoverState: MutableState<*>,
    change: PointerInputChange,
    dragAmount: Offset
) {
    // The change is marked consumed before the bin is picked, and the pointer's position is used
    // rather than the drag delta.
    change.consume()
    selectBinAt(levelsState, binXsState, hoverState, change.position.packedValue)
}

/**
 * Selects the in-range bin nearest the pointer: levelsState holds the bins' levels (FloatArray),
 * binXsState their x positions (-1 outside the drawn range), hoverState the HoverInfo shown.
 */
private fun selectNearestBin(
    levelsState: MutableState<*>,
    binXsState: MutableState<*>,
    hoverState: MutableState<*>,
    packedPosition: Long
) {
    // If either state does not hold a FloatArray, the current selection stays as it is.
    val levels = levelsState.value as? FloatArray ?: return
    val xs = binXsState.value as? FloatArray ?: return
    val x = Offset(packedPosition).x
    // Only bins with x >= 0 count. If none are drawn, the selection is left unchanged rather than
    // cleared. On a tie, minByOrNull keeps the lower index.
    val nearest = xs.indices.filter { xs[it] >= 0f }.minByOrNull { abs(xs[it] - x) } ?: return
    // If the bin index is past the end of the levels array, the level falls back to -106f.
    setSelection(hoverState, HoverInfo(binToFrequency(nearest), levels.getOrElse(nearest) { -106f }, packedPosition))
}

/**
 * Generic types are erased, so this write is never checked. A hoverState of another type fails
 * only where it is later read.
 */
@Suppress("UNCHECKED_CAST")
private fun setSelection(hoverState: MutableState<*>, value: HoverInfo?) {
    (hoverState as MutableState<HoverInfo?>).value = value
}
