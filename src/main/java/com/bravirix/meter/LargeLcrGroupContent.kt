package com.bravirix.meter

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Same offsets as the pair layout: 40 dp back from the given angle, 18 dp argument.
 */
internal fun largeLcrGroupContent(
    modifier: ChannelInfo,
    angle: Dp,
    label: String,
): @Composable () -> Unit = {
    PhaseMeter(modifier, angle - 40.dp, 18.dp, label)
}
