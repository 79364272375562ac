/*
 * Draws the logo picker pane on a dark gray surface with 12 dp rounded corners, passing the shared
 * shown flag straight through to the pane.
 */
package com.bravirix.meter

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
fun LogoPickerSurface(shown: MutableState<Boolean>) {
    Surface(
        shape = RoundedCornerShape(12.dp),
        color = Color.DarkGray
    ) {
        LogoPickerPane(shown)()
    }
}
