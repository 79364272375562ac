/*
 * A composable lambda that shows one stereo pair's label as plain text.
 */
package com.bravirix.meter

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private class StereoPairPickerItem(private val item: StereoPair) : @Composable () -> Unit {
    @Composable
    override operator fun invoke() {
        Text(item.label())
    }
}
