/*
 * Gradient stop pairing position and color; the random default id keeps otherwise equal stops
 * unequal.
 */
package com.bravirix.meter

import androidx.compose.ui.graphics.Color
import java.util.UUID

data class SpectrumGradientStop(
    val id: UUID = UUID.randomUUID(),
    val position: Float,
    val color: Color
)
