/*
 * Shows an example port number in the default text style.
 */
package com.bravirix.meter

import androidx.compose.runtime.Composable
import androidx.compose.material3.Text

object PrefsExamplePortContent {
    @Composable
    operator fun invoke() {
        Text("e.g. 6000")
    }
}
