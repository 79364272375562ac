package com.bravirix.meter

import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.layout
import androidx.compose.ui.unit.Dp

/**
 * Centers the content [dx] to the left of the maximum width and [dy] below the top.
 * The layout itself reports a size of zero, so the content takes no layout space.
 */
fun Modifier.centerFromTopEnd(
    dx: Dp,
    dy: Dp,
): Modifier =
    this.layout { measurable, constraints ->
        val placeable = measurable.measure(constraints.copy(minWidth = 0, minHeight = 0))
        // Zero size means surrounding layout ignores this content, so it may overlap neighbours.
        layout(0, 0) {
            // Subtracting half the measured size makes the point the content's centre, not its
            // corner.
            placeable.place(
                constraints.maxWidth - dx.roundToPx() - placeable.width / 2,
                dy.roundToPx() - placeable.height / 2,
            )
        }
    }
