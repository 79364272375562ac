/*
 * Lays out the Atmos9 meter screen: a full-size row with a goniometer of channels 0 and 1 beside
 * the Atmos mini meter bank, both passed the same MeterScaleAnchors.
 */
package com.bravirix.meter

import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

object ModernAtmos9Layout {
    @Composable
    operator fun invoke(helpScreens: MeterScaleAnchors) {
        Row(
            Modifier.fillMaxSize(),
            Arrangement.Start,
            Alignment.Top
        ) {
            // Both children weigh 0.8, so the row splits evenly; only the ratio between weights
            // matters.
            StereoVector(Modifier.weight(0.8f), helpScreens)
            AtmosMiniMeterBank(Modifier.weight(0.8f), helpScreens)
        }
    }
}

// The MODERN Atmos9 layout of MeterView
@Composable
fun MeterScaleAnchors.ModernAtmos9Meters() = ModernAtmos9Layout(this)

// The goniometer of the first two channels
@Composable
fun StereoVector(modifier: Modifier, help: MeterScaleAnchors?) =
    drawGoniometer(AppSettings.getChannelLabel(0), AppSettings.getChannelLabel(1), modifier, help)
