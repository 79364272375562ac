package com.bravirix.meter

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Shifts the section 40 dp back from the given angle, with an 18 dp argument.
 */
internal fun largePairGroupContent(
    modifier: ChannelInfo,
    angle: Dp,
    label: String,
): @Composable () -> Unit = {
    PhaseMeter(modifier, angle - 40.dp, 18.dp, label)
}
