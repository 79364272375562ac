/*
 * Supplies the 25 mini-bar segment levels as a function, recomputed on each call.
 */
package com.bravirix.meter

import kotlin.Function0

internal object VuSegmentsMiniRef : Function0<List<*>> {
    override fun invoke(): List<*> = vuSegmentsMini()
}
