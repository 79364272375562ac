package com.bravirix.meter

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Shifts the section 40 dp back from the given width, with an 18 dp argument.
 */
internal fun largePairGroupContent(
    meter: ChannelInfo,
    width: Dp,
    label: String,
): @Composable () -> Unit = {
    PhaseMeter(meter, width - 40.dp, 18.dp, label)
}
