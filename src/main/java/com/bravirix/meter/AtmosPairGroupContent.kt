/*
 * Returns a composable that draws a PhaseMeter 45 dp narrower than the given width.
 */
package com.bravirix.meter

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.max

/**
 * Label text is textSize minus 5, never below 7 sp: 14 gives 9.
 */
internal fun atmosPairGroupContent(
    meter: ChannelInfo,
    width: Dp,
    label: String,
    settings: AppSettings,
): @Composable () -> Unit = {
    PhaseMeter(meter, width - 45.dp, 15.dp, label, max(settings.textSize - 5.0, 7.0).sp)
}
