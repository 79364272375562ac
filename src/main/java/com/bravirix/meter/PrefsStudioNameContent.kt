package com.bravirix.meter

import androidx.compose.runtime.Composable

/** Lambda body showing the "Studio Name" text in the preferences view. */
object PrefsStudioNameContent : @Composable () -> Unit {
    /**
     * Label shown beside the studio name field.
     */
    @Composable
    override fun invoke() {
        androidx.compose.material3.Text(text = "Studio Name")
    }
}
