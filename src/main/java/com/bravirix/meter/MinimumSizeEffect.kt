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
        // Minimum of 1180x820; AWT sizes are in logical units like dp, so density is not applied.
        val minDp = Dimension(
            1180,
            820
        )
        // Finds the window by its exact title; does nothing if no frame has it.
        Frame.getFrames().firstOrNull { it.title == "UDP Audio Meter" }
            ?.minimumSize = minDp
    }
}
