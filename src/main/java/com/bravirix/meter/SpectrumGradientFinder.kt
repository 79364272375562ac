/*
 * Returns the first gradient in SpectrumGradient.ALL with an exactly matching name, otherwise
 * null.
 */
package com.bravirix.meter

object SpectrumGradientFinder {

    fun findGradientByName(name: String): SpectrumGradient? {

        return SpectrumGradient.ALL.firstOrNull { it.name == name }
    }
}
