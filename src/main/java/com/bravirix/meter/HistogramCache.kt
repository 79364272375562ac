/*
 * Precomputes one colour for each histogram bar at levels evenly spaced from top down to bottom,
 * plus a faded copy of each, and serves them by bar index. Callers run update before drawing. It
 * rebuilds only when the cache key changes, and getColor reads whichever lists were built last.
 */
package com.bravirix.meter

import androidx.compose.ui.graphics.Color

class HistogramCache {
    private var colors: List<Color> = emptyList()
    private var dimColors: List<Color> = emptyList()
    private var cacheValid = false
    private var cacheKey: String? = null

    /**
     * With count = 3, top = 0 and bottom = -60, step is -30, so the colours are taken at 0,
     * -30 and -60 dB.
     */
    private fun rebuildCache(count: Int, top: Double, bottom: Double, settings: AppSettings) {
        // Colors are only rebuilt when the labels, color scheme or range change
        val key = "${AppSettings.meterSlabels.key}_${if (AppSettings.colorScheme) "1" else "0"}_${count}_${top}_${bottom}"
        if (cacheValid && key == cacheKey) return
        val scales = MeterScales.scalesFor(settings)
        val newColors = ArrayList<Color>(count)
        val newDimColors = ArrayList<Color>(count)
        // Using maxOf keeps a count of 1 from dividing by zero: the step is then bottom minus top,
        // but only i = 0 runs, so the one bar gets the top level. A count of 0 builds empty lists.
        val step = (bottom - top) / maxOf(1, count - 1)
        for (i in 0 until count) {
            val level = top + i * step
            val color = colorAt(level, scales)
            newColors.add(color)
            // The dim list matches the bright one index for index, so getColor can pick from
            // either with the same index.
            newDimColors.add(color.copy(alpha = 0.15f))
        }
        colors = newColors
        dimColors = newDimColors
        cacheValid = true
        cacheKey = key
    }

    fun update(count: Int, top: Double, bottom: Double, settings: AppSettings) =
        rebuildCache(count, top, bottom, settings)

    fun getColor(index: Int, passed: Boolean): Color {
        // An index outside the lists, including any index before the first update or after a count
        // of 0, falls back to light gray with the same alpha the bright and dim colours use.
        if (index < 0 || index >= colors.size) return Color.LightGray.copy(alpha = if (passed) 1f else 0.15f)
        return if (passed) colors[index] else dimColors[index]
    }

    /**
     * The first entry in list order whose threshold the level reaches wins, so the order of scales
     * decides the band. A level below every threshold gets light gray.
     */
    private fun colorAt(level: Double, scales: List<ColorThreshold>): Color =
        scales.firstOrNull { level >= it.thresholdDb }?.color ?: Color.LightGray
}
