package com.bravirix.meter

/** Atmos bed/height format; e.g. F714 = 7.1.4. heightLayers is 1 for .2, 2 for .4, 3 for .6. */
enum class AtmosRenderMode(val isAtmos9: Boolean, val hasLfe: Boolean, val heightLayers: Int) {
    F702(false, false, 1),
    F712(false, true, 1),
    F704(false, false, 2),
    F714(false, true, 2),
    F904(true, false, 2),
    F914(true, true, 2),
    F906(true, false, 3),
    F916(true, true, 3);

    /**
     * id is the constant name itself, so renaming an entry changes every stored id.
     */
    val id: String get() = name

    /** Six height channels (9.x.6). */
    fun isExtended(): Boolean = heightLayers == 3
}
