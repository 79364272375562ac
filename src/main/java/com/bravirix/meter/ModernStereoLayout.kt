/*
 * Renders the Stereo meter screen by filling all available space with the goniometer container,
 * passing the MeterScaleAnchors through unchanged.
 */
package com.bravirix.meter

import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.ui.Modifier

object ModernStereoLayout {
    @Composable
    operator fun invoke(helpScreens: MeterScaleAnchors) {
        GonioMetersContainerView(Modifier.fillMaxSize(), helpScreens)
    }
}

// The MODERN Stereo layout of MeterView
@Composable
fun MeterScaleAnchors.ModernStereoMeters() = ModernStereoLayout(this)
