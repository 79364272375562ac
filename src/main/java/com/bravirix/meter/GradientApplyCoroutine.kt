package com.bravirix.meter

import b.c.f.i.c.L
import b.c.f.i.c.D
import b.c.f.f.c
import b.c.e.aB
import b.c.b.a.E
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn

/**
 * Wraps a drag-detector call so this function suspends until the detector resumes the
 * continuation; the trailing 4 is a defaults mask.
 */
internal suspend fun GradientApplyCoroutine(
    coroutineScope: L,
    spectrumState: aB,
    histogramState: aB,
    strokeState: aB
) {
    // Drag detector call with the cancel handler left at its default (mask 4).
    suspendCoroutineUninterceptedOrReturn<Any?> { continuation ->
        E.a(
            coroutineScope,
            { msg: c ->
                applyGradient(spectrumState, histogramState, strokeState, msg.a())
            },
            { clearGradient(strokeState) },
            null,
            { key: D, msg: c ->
                applyGradientWithSelection(spectrumState, histogramState, strokeState, key, msg)
            },
            continuation,
            4
        )
    }
}

private fun applyGradient(
    spectrumState: aB,
    histogramState: aB,
    strokeState: aB,
    payload: Long
) {
    updateSelectedBin(spectrumState, histogramState, strokeState, payload)
}

/**
 * Clears the stroke selection by setting it to null.
 */
private fun clearGradient(strokeState: aB) {
    setSelection(strokeState, null)
}

/**
 * Selection variant: consumes the key event via m() before applying, and uses the key's own c()
 * payload rather than msg.
 */
private fun applyGradientWithSelection(
    spectrumState: aB,
    histogramState: aB,
    strokeState: aB,
    key: D,
    msg: c
) {
    key.m()
    applyGradient(spectrumState, histogramState, strokeState, key.c())
}
