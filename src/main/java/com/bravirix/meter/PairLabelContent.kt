/*
 * Renders the given StereoPair's label as plain text with default styling.
 */
package com.bravirix.meter

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

class PairLabelContent(private val item: StereoPair) {
    @Composable
    operator fun invoke() {
        Text(text = item.label)
    }
}
