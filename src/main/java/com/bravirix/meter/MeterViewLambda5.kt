package com.bravirix.meter

import androidx.compose.runtime.Composable
import b.c.b.c.Arrangement
import b.c.b.c.Row
import b.c.b.c.bb
import b.c.f.c
import b.c.f.Modifier

object MeterViewLambda5 {
    @Composable
    operator fun invoke(helpScreens: HelpScreens) {
        Row(
            bb.c(Modifier),
            Arrangement.a(),
            c.j()
        ) {
            // Stereo view paired with AtmosMeterBank; equal 0.8f weights split the row width
            // evenly.
            StereoVector(Modifier.weight(0.8f), helpScreens)
            AtmosMeterBank(Modifier.weight(0.8f), helpScreens)
        }
    }
}
