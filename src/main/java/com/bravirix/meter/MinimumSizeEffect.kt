package com.bravirix.meter

import androidx.compose.ui.unit.Density
import java.awt.Dimension
import java.awt.Frame
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope

internal class MinimumSizeEffect(
    private val density: Density,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Minimum of 1180x820 scaled by density; e.g. density 1.5 gives 1770x1230 pixels.
        val minDp = Dimension(
            (1180f * density.density).roundToInt(),
            (820f * density.density).roundToInt()
        )
        // Finds the window by its exact title; does nothing if no frame has it.
        Frame.getFrames().firstOrNull { it.title == "UDP Audio Meter" }
            ?.minimumSize = minDp
    }
}
