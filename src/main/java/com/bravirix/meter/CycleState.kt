/*
 * Holds an enabled flag, an integer mode and a display label together.
 */
package com.bravirix.meter

data class CycleState(val enabled: Boolean, val mode: Int, val label: String)
