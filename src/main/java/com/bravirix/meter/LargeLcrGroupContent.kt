package com.bravirix.meter

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Same offsets as the pair layout: 40 dp back from the given width, 18 dp argument.
 */
internal fun largeLcrGroupContent(
    meter: ChannelInfo,
    width: Dp,
    label: String,
): @Composable () -> Unit = {
    PhaseMeter(meter, width - 40.dp, 18.dp, label)
}
