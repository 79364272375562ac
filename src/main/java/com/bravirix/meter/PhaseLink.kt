/*
 * Holds a, b, chIndex and kind; equality compares all four.
 */
package com.bravirix.meter

data class PhaseLink(val a: Int, val b: Int, val chIndex: Int, val kind: PhaseKind)
