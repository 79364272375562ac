package com.bravirix.meter

import androidx.compose.ui.graphics.Color

class HistogramCache {
    private var colors: List<Color> = emptyList()
    private var dimColors: List<Color> = emptyList()
    private var cacheValid = false
    private var cacheKey: String? = null

    /**
     * With rangeDb = 3, meterDb = 0 and lowDb = -60, step is -30, so the colours are taken at 0,
     * -30 and -60 dB.
     */
    private fun rebuildCache(rangeDb: Int, meterDb: Double, lowDb: Double, settings: AppSettings) {
        // Colors are only rebuilt when the labels, color scheme or range change
        val key = "${AppSettings.meterSlabels.key}_${if (AppSettings.colorScheme) "1" else "0"}_${rangeDb}_${meterDb}_${lowDb}"
        if (cacheValid && key == cacheKey) return
        val scales = MeterScales.scalesFor(settings)
        val cc = ArrayList<Color>(rangeDb)
        val dc = ArrayList<Color>(rangeDb)
        // maxOf keeps the divisor at least 1, so a range of one band does not divide by zero.
        val step = (lowDb - meterDb) / maxOf(1, rangeDb - 1)
        for (i in 0 until rangeDb) {
            val thr = meterDb + i * step
            val c = colorAt(thr, scales)
            cc.add(c)
            dc.add(c.copy(alpha = 0.15f))
        }
        colors = cc
        dimColors = dc
        cacheValid = true
        cacheKey = key
    }

    fun update(rangeDb: Int, meterDb: Double, lowDb: Double, settings: AppSettings) =
        rebuildCache(rangeDb, meterDb, lowDb, settings)

    fun getColor(index: Int, passed: Boolean): Color {
        // An index outside the cache, including any index before the first update, falls back to
        // the default colour, at full alpha when passed and 0.15 when not.
        if (index < 0 || index >= colors.size) return Color.LightGray.copy(alpha = if (passed) 1f else 0.15f)
        return if (passed) colors[index] else dimColors[index]
    }

    private fun colorAt(thr: Double, scales: List<ColorThreshold>): Color =
        scales.firstOrNull { thr >= it.thresholdDb }?.color ?: Color.LightGray
}
