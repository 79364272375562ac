package com.bravirix.meter

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlin.jvm.functions.Function3

internal class Surround7MeterBankContent(
    private val hasLfe: Boolean,
    private val meterStates: List<ChannelInfo>,
    private val settings: AppSettings,
    private val smpteLayoutIsHalf: Boolean,
    private val barWidth: Float,
    private val levelOffset: Float,
    private val style: HelpScreens?
) : Function3<BoxWithConstraintsScope, Composer, Int, Unit> {

    override fun invoke(boxScope: BoxWithConstraintsScope, composer: Composer, changed: Int) {
        // The row takes half of the width left after a 12 dp margin, plus 13 dp. For example, a
        // 412 dp box gives (412 − 12) × 0.5 + 13 = 213 dp.
        val rowWidth = (boxScope.maxWidth - 12.dp) * 0.5f + 13.dp
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start
        ) {
            // Setting hasLfe picks the SMPTE bars; otherwise the ITU bars are drawn. The same
            // half-layout flag goes to both.
            if (hasLfe) {
                drawSmpteBars(meterStates, settings, smpteLayoutIsHalf, barWidth, levelOffset, rowWidth, style)
            } else {
                drawItuBars(meterStates, settings, smpteLayoutIsHalf, barWidth, levelOffset, rowWidth, style)
            }
        }
    }
}
