package com.bravirix.meter

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/** Colour ramp of the spectrum view, low to high; id and key are the name. */
enum class SpectrumGradient(val label: String, private val colors: List<Color>) {
    CLASSIC("Classic", listOf(Color(0xFF2196F3), Color(0xFF4CAF50), Color(0xFFFFEB3B), Color(0xFFF44336))),
    FIRE("Fire", listOf(Color(0xFF7F0000), Color(0xFFFF5722), Color(0xFFFFC107), Color(0xFFFFFFFF))),
    /**
     * OCEAN has three stops, so its fill uses index 3 / 2 = 1. CLASSIC and FIRE have four stops
     * and use index 2. MONO has two and uses white at index 1.
     */
    OCEAN("Ocean", listOf(Color(0xFF0D47A1), Color(0xFF00BCD4), Color(0xFFB2EBF2))),
    MONO("Mono", listOf(Color(0xFF424242), Color(0xFFFFFFFF)));

    val id: String get() = name
    val key: String get() = name

    fun label(): String = label

    /**
     * The stops are spread evenly across the brush's width, so the last colour sits at the right
     * edge.
     */
    fun brush(): Brush = Brush.horizontalGradient(colors)

    /** Fill under the spectrum curve: the ramp's middle colour, half transparent. */
    fun getFillColor(): Color = colors[colors.size / 2].copy(alpha = 0.5f)

    companion object {
        val ALL: List<SpectrumGradient> get() = entries
        fun findGradientByName(name: String): SpectrumGradient? = SpectrumGradientFinder.findGradientByName(name)
    }
}
