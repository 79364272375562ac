/*
 * Shows the shared text from MeterState.log under a "Debug Log" heading, as 10sp green monospace
 * text on a near-black rounded panel that scrolls vertically and can be selected. The caller's
 * modifier styles only the outer Column, and the panel sets its own width and scroll state.
 */
package com.bravirix.meter

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun MeterLog(modifier: Modifier = Modifier) {
	val log = MeterState.log
	Column(modifier) {
		Text(
			"Debug Log",
			fontWeight = FontWeight.Bold,
			style = MaterialTheme.typography.titleMedium
		)
		SelectionContainer {
			// Because background and padding come after verticalScroll, they belong to the
			// scrolled content. The black panel spans the whole log and moves with it, and the
			// 16dp padding sits inside the panel.
			Column(
				modifier = Modifier
					.fillMaxWidth()
					.verticalScroll(rememberScrollState())
					.background(Color.Black.copy(alpha = 0.9F), RoundedCornerShape(8.dp))
					.padding(16.dp),
				horizontalAlignment = Alignment.Start
			) {
				Text(
					text = log,
					color = Color.Green,
					fontSize = 10.sp,
					fontFamily = FontFamily.Monospace
				)
			}
		}
	}
}
