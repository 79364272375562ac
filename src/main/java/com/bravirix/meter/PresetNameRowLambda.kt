/*
 * Lays out one preset entry as a full-width row. The name takes up the width the row has left, and
 * an optional green check mark sits at the right end. Bold text marks the selected entry.
 */
package com.bravirix.meter

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

internal class PresetNameRowLambda(private val selected: Boolean, private val name: String, private val showIcon: Boolean) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(rowScope: RowScope) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) belongs to the inner Row's scope. The text is measured after the icon and
            // fills the remaining width, so the icon stays at the end even when the name is short.
            Text(
                modifier = Modifier.weight(1f),
                text = name,
                fontSize = 13.sp,
                fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal
            )
            // When showIcon is false nothing is placed here, and the text fills the whole row.
            if (showIcon) {
                Icon(
                    imageVector = Icons.Filled.Check,
                    contentDescription = null,
                    tint = Color.Green
                )
            }
        }
    }
}
