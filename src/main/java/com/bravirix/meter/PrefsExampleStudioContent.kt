package com.bravirix.meter

import androidx.compose.runtime.Composable

/** Lambda body showing an example studio name in the preferences view. */
object PrefsExampleStudioContent : @Composable () -> Unit {
    /**
     * Hint text suggesting a studio name format.
     */
    @Composable
    override fun invoke() {
        androidx.compose.material3.Text(text = "e.g. Studio A")
    }
}
