/*
 * Fixes a rect and LUFS range for lufsToY, leaving a single loudness argument per call.
 */
package com.bravirix.meter

import androidx.compose.ui.geometry.Rect

private class LufsToYMapperAlt(private val rect: Rect, private val minLufs: Double, private val maxLufs: Double) : (Double) -> Float {
    override fun invoke(lufs: Double) = lufsToY(rect, minLufs, maxLufs, lufs)
}
