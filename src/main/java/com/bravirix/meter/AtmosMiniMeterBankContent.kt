/*
 * Lays out two rows of mini meters, top then bottom, filling the box it is invoked in. Each row is
 * centred by its total width. The height is split evenly around a gap, and each row's meters,
 * start, per-meter width, height and label width go to miniRowView.
 */
package com.bravirix.meter

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class AtmosMiniMeterBankContent(
    private val topMeters: List<MeterChannel>,
    private val bottomMeters: List<MeterChannel>,
    private val settings: AppSettings,
    private val style: MeterScaleAnchors,
) {
    @Composable
    operator fun invoke(scope: BoxWithConstraintsScope) {
        val width = scope.maxWidth
        val height = scope.maxHeight
        val topMeterWidth = gapForCount(topMeters.size)
        val bottomMeterWidth = gapForCount(bottomMeters.size)
        // Centre each row horizontally, never starting left of the edge
        val topInset = (width - totalWidth(topMeters)) / 2f
        val bottomInset = (width - totalWidth(bottomMeters)) / 2f
        // A row wider than the box gives a negative inset (300 dp box, 340 dp row: -20 dp), so it
        // starts at 0.
        val topStart = if (topInset > 0.dp) topInset else 0.dp
        val bottomStart = if (bottomInset > 0.dp) bottomInset else 0.dp
        // The three flags below always read false, so the gap is 5 dp here.
        val rowGap = if (!AppSettings.isCompactMode && !AppSettings.isCondensedMode && !AppSettings.isTightSpacing) {
            5.dp
        } else {
            2.dp
        }
        // The two rows plus one gap fill the height: 100 dp with a 5 dp gap gives 47.5 dp per row.
        val rowHeight = (height - rowGap) / 2f
        val labelWidth = if (AppSettings.showChaName) totalHeight else 0.dp
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(rowGap),
        ) {
            miniRowView(topMeters, topStart, topMeterWidth, rowHeight, labelWidth, style)
            miniRowView(bottomMeters, bottomStart, bottomMeterWidth, rowHeight, labelWidth, style)
        }
    }
}

// This program has no compact, condensed or tight-spacing setting; they read as off.
private val AppSettings.isCompactMode: Boolean get() = false

private val AppSettings.isCondensedMode: Boolean get() = false

private val AppSettings.isTightSpacing: Boolean get() = false
