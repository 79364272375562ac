package com.bravirix.meter

import b.c.f.s.c
import java.awt.Dimension
import java.awt.Frame
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope

internal class MinimumSizeEffect(
    private val density: c,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Minimum of 1180x820 scaled by density; e.g. density 1.5 gives 1770x1230 pixels.
        val minDp = Dimension(
            (1180f * density.a_()).roundToInt(),
            (820f * density.a_()).roundToInt()
        )
        // Finds the window by its exact title; does nothing if no frame has it.
        Frame.getFrames().firstOrNull { it.title == "UDP Audio Meter" }
            ?.minimumSize = minDp
    }
}
