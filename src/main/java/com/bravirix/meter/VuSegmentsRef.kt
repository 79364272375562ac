/*
 * Supplies the 40 full-size bar segment levels as a function, recomputed on each call.
 */
package com.bravirix.meter

import kotlin.Function0

internal object VuSegmentsRef : Function0<List<*>> {
    override fun invoke(): List<*> = vuSegments()
}
