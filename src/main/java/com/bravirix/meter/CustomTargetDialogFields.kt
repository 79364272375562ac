/*
 * Draws the target-level stepper and the optional label field for a custom-target dialog. It keeps
 * no state of its own: the caller owns targetLufs and label, and must pass back the values it gets
 * from onTargetChange and onLabelChange for the display to change.
 */
package com.bravirix.meter

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Target level is clamped to the range -60..0 LUFS
private fun stepDown(onTargetChange: (Double) -> Unit, targetLufs: Double) {
	// This steps one LUFS quieter. At -60.0 the result stays -60.0, so repeated taps at the floor
	// keep reporting the same value.
	onTargetChange((targetLufs - 1.0).coerceIn(-60.0, 0.0))
}

private fun stepUp(onTargetChange: (Double) -> Unit, targetLufs: Double) {
	// For example, -0.5 + 1.0 = 0.5 clamps to 0.0.
	onTargetChange((targetLufs + 1.0).coerceIn(-60.0, 0.0))
}

@Composable
internal fun CustomTargetDialogFields(
	label: String,
	onLabelChange: (String) -> Unit,
	onTargetChange: (Double) -> Unit,
	targetLufs: Double
) {
	Column {
		Text("Target level", style = MaterialTheme.typography.labelMedium)
		Row(verticalAlignment = Alignment.CenterVertically) {
			IconButton(onClick = { stepDown(onTargetChange, targetLufs) }) {
				Text("-")
			}
			// toInt truncates toward zero, so -23.7 shows as "-23 LUFS" while the stored value
			// keeps its fraction. A minus tap then yields -24.7, which shows as "-24".
			val s = targetLufs.toInt().toString() + " LUFS"
			Text(s, fontSize = 20.sp, fontWeight = FontWeight.Bold)
			IconButton(onClick = { stepUp(onTargetChange, targetLufs) }) {
				Text("+")
			}
		}
		Spacer(Modifier.height(12.dp))
		Text("Label (optional)", style = MaterialTheme.typography.labelMedium)
		OutlinedTextField(
			value = label,
			onValueChange = onLabelChange,
			placeholder = { Text("Label") }
		)
	}
}
