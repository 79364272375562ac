package com.bravirix.meter

import androidx.compose.runtime.Composable
import b.c.b.c.Arrangement
import b.c.b.c.Row
import b.c.b.c.bb
import b.c.f.c
import b.c.f.Modifier

object MeterViewLambda4 {
    @Composable
    operator fun invoke(helpScreens: HelpScreens) {
        Row(
            bb.c(Modifier),
            Arrangement.a(),
            c.j()
        ) {
            // Both children get weight 0.8f, so the vector view and the Atmos meter bank split the
            // row width equally.
            SurroundVector(AudioFormat.ATMOS, Modifier.weight(0.8f), helpScreens)
            AtmosMeterBank(Modifier.weight(0.8f), helpScreens)
        }
    }
}
