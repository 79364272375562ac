package com.bravirix.meter

import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

object MeterViewLambda5 {
    @Composable
    operator fun invoke(helpScreens: HelpScreens) {
        Row(
            Modifier.fillMaxSize(),
            Arrangement.Start,
            Alignment.Top
        ) {
            // Stereo view paired with AtmosMeterBank; equal 0.8f weights split the row width
            // evenly.
            StereoVector(Modifier.weight(0.8f), helpScreens)
            AtmosMeterBank(Modifier.weight(0.8f), helpScreens)
        }
    }
}
