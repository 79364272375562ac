/*
 * Binds a rect and LUFS range to lufsToY so callers pass only one loudness value.
 */
package com.bravirix.meter

import androidx.compose.ui.geometry.Rect

private class LufsToYMapper(private val rect: Rect, private val minLufs: Double, private val maxLufs: Double) : (Double) -> Float {
    override fun invoke(lufs: Double) = lufsToY(rect, minLufs, maxLufs, lufs)
}
