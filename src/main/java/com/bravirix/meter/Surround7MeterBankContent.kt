/*
 * Draws a row of meter groups inside a BoxWithConstraints, using the box's width to size the row.
 * The constructor holds the layout choice, meter states, settings, LFE flag, sizes and scale
 * anchors. Each invoke recomputes the row width from the current constraints and forwards every
 * held value to the SMPTE or ITU bar drawer.
 */
package com.bravirix.meter

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

internal class Surround7MeterBankContent(
    private val smpteLayout: Boolean,
    private val meterStates: List<ChannelInfo>,
    private val settings: AppSettings,
    private val hasLfe: Boolean,
    private val phaseHeight: Dp,
    private val levelOffset: Dp,
    private val style: MeterScaleAnchors?
) {

    /**
     * This must be called from BoxWithConstraints content, because the row width depends on the
     * scope's maxWidth.
     */
    @Composable
    operator fun invoke(boxScope: BoxWithConstraintsScope) {
        // This is roughly half the box width. For example, a 400 dp box gives (400 - 12) * 0.5 +
        // 13 = 207 dp.
        val rowWidth = (boxScope.maxWidth - 12.dp) * 0.5f + 13.dp
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start
        ) {
            // Setting smpteLayout picks the SMPTE bars; otherwise the ITU bars are drawn. The same
            // LFE flag goes to both.
            if (smpteLayout) {
                smpteBars(meterStates, settings, hasLfe, phaseHeight, levelOffset, rowWidth, style)
            } else {
                ituBars(meterStates, settings, hasLfe, phaseHeight, levelOffset, rowWidth, style)
            }
        }
    }
}
