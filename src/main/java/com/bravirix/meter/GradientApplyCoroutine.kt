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
internal suspend fun GradientApplyCoroutine(
    coroutineScope: PointerInputScope,
    spectrumState: MutableState<*>,
    histogramState: MutableState<*>,
    strokeState: MutableState<*>
) {
    // Drag detector call with the cancel handler left at its default.
    coroutineScope.detectDragGestures(
        { msg: Offset ->
            applyGradient(spectrumState, histogramState, strokeState, msg.packedValue)
        },
        { clearGradient(strokeState) },
        onDrag = { key: PointerInputChange, msg: Offset ->
            applyGradientWithSelection(spectrumState, histogramState, strokeState, key, msg)
        },
    )
}

private fun applyGradient(
    spectrumState: MutableState<*>,
    histogramState: MutableState<*>,
    strokeState: MutableState<*>,
    payload: Long
) {
    updateSelectedBin(spectrumState, histogramState, strokeState, payload)
}

/**
 * Clears the stroke selection by setting it to null.
 */
private fun clearGradient(strokeState: MutableState<*>) {
    setSelection(strokeState, null)
}

/**
 * Selection variant: consumes the key event via consume() before applying, and uses the key's own
 * position rather than msg.
 */
private fun applyGradientWithSelection(
    spectrumState: MutableState<*>,
    histogramState: MutableState<*>,
    strokeState: MutableState<*>,
    key: PointerInputChange,
    msg: Offset
) {
    key.consume()
    applyGradient(spectrumState, histogramState, strokeState, key.position.packedValue)
}

/**
 * Selects the in-range bin nearest the pointer: spectrumState holds the bins' levels (FloatArray),
 * histogramState their x positions (-1 outside the drawn range), strokeState the HoverInfo shown.
 */
private fun updateSelectedBin(
    spectrumState: MutableState<*>,
    histogramState: MutableState<*>,
    strokeState: MutableState<*>,
    payload: Long
) {
    val levels = spectrumState.value as? FloatArray ?: return
    val xs = histogramState.value as? FloatArray ?: return
    val x = Offset(payload).x
    val nearest = xs.indices.filter { xs[it] >= 0f }.minByOrNull { abs(xs[it] - x) } ?: return
    setSelection(strokeState, HoverInfo(binToFrequency(nearest), levels.getOrElse(nearest) { -106f }, payload))
}

@Suppress("UNCHECKED_CAST")
private fun setSelection(strokeState: MutableState<*>, value: HoverInfo?) {
    (strokeState as MutableState<HoverInfo?>).value = value
}
