/*
 * Lays out the 7.1 meter screen: a full-size row with a surround vector view set to SURROUND7_1
 * beside the 7.1 meter bank, both given the same MeterScaleAnchors.
 */
package com.bravirix.meter

import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

object ModernSurround7Layout {
    @Composable
    operator fun invoke(helpScreens: MeterScaleAnchors) {
        Row(
            Modifier.fillMaxSize(),
            Arrangement.Start,
            Alignment.Top
        ) {
            // Matching 0.8 weights split the row width evenly between the two children.
            SurroundVectorViewGeneric(AudioFormat.SURROUND7_1, Modifier.weight(0.8f), helpScreens)
            Surround7MeterBank(Modifier.weight(0.8f), helpScreens)
        }
    }
}

// The MODERN 7.1 layout of MeterView
@Composable
fun MeterScaleAnchors.ModernSurround7Meters() = ModernSurround7Layout(this)
