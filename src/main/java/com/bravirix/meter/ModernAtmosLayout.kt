/*
 * Lays out the Atmos meter screen: a full-size row with a surround vector view set to the ATMOS
 * format beside the Atmos mini meter bank, both given the same MeterScaleAnchors.
 */
package com.bravirix.meter

import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

object ModernAtmosLayout {
    @Composable
    operator fun invoke(helpScreens: MeterScaleAnchors) {
        Row(
            Modifier.fillMaxSize(),
            Arrangement.Start,
            Alignment.Top
        ) {
            // Equal 0.8 weights give each child half the row width.
            SurroundVectorViewGeneric(AudioFormat.ATMOS, Modifier.weight(0.8f), helpScreens)
            AtmosMiniMeterBank(Modifier.weight(0.8f), helpScreens)
        }
    }
}

// The MODERN Atmos layout of MeterView
@Composable
fun MeterScaleAnchors.ModernAtmosMeters() = ModernAtmosLayout(this)
