/*
 * A singleton composable lambda that draws a plain "+" text label.
 */
package com.bravirix.meter

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object HistogramPlusButtonContent : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Text("+")
    }
}
