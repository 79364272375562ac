/*
 * Finds the first StereoPair whose label equals the given name, or returns null.
 */
package com.bravirix.meter

object FirstMatchByName {
    fun findByName(name: String): StereoPair? {
        return StereoPair.entries.firstOrNull { pair -> pair.label == name }
    }
}
