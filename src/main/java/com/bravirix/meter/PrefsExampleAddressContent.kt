/*
 * Shows an example multicast address in the default text style.
 */
package com.bravirix.meter

import androidx.compose.runtime.Composable
import androidx.compose.material3.Text

object PrefsExampleAddressContent {
    @Composable
    operator fun invoke() {
        Text("e.g. 239.255.0.1")
    }
}
