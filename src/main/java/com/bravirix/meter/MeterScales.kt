/*
 * Picks the colour thresholds a level meter uses, based on the meter scale and the colorScheme
 * flag in AppSettings. scalesFor builds a list on the first request for a key, sorts it with
 * LevelComparator and stores it in a HashMap. Later calls with the same scale and flag return that
 * same stored list. The private colour functions at the end supply the segment colours.
 */
package com.bravirix.meter

import androidx.compose.ui.graphics.Color
import java.util.HashMap

object MeterScales {
    // Sorted threshold lists, cached per meter scale and extended-range flag
    private val cache = HashMap<String, List<ColorThreshold>>()
    fun scalesFor(settings: AppSettings): List<ColorThreshold> {
        // The key is the scale's key plus _1 or _0, so a DBFS scale with colorScheme on is cached
        // under its key followed by _1, apart from the _0 variant.
        val cacheKey = "${settings.meterScale.key}_${if (settings.colorScheme) "1" else "0"}"
        cache[cacheKey]?.let { return it }
        val unsorted = if (!settings.colorScheme) when (settings.meterScale) {
            MeterScale.DBFS -> listOf(
                ColorThreshold(-1.0, getPurpleColor()),
                ColorThreshold(-9.0, getRedColor()),
                ColorThreshold(-19.0, getYellowColor()),
                ColorThreshold(-80.0, getGreenColor())
            )
            MeterScale.DBU -> listOf(
                ColorThreshold(19.0, getPurpleColor()),
                ColorThreshold(11.0, getRedColor()),
                ColorThreshold(1.0, getYellowColor()),
                ColorThreshold(-60.0, getGreenColor())
            )
            MeterScale.VU -> listOf(
                ColorThreshold(-10.0, getRedColor()),
                ColorThreshold(-24.0, getYellowColor()),
                ColorThreshold(-60.0, getGreenColor())
            )
        } else when (settings.meterScale) {
            MeterScale.DBFS -> listOf(
                ColorThreshold(-1.0, getPurpleColor()),
                ColorThreshold(-8.0, getRedColor()),
                ColorThreshold(-18.0, getYellowColor()),
                ColorThreshold(-21.0, getRedColor()),
                ColorThreshold(-31.0, getYellowColor()),
                ColorThreshold(-80.0, getGreenColor())
            )
            MeterScale.DBU -> listOf(
                ColorThreshold(19.0, getPurpleColor()),
                ColorThreshold(12.0, getRedColor()),
                ColorThreshold(2.0, getYellowColor()),
                ColorThreshold(-1.0, getRedColor()),
                ColorThreshold(-11.0, getYellowColor()),
                ColorThreshold(-60.0, getGreenColor())
            )
            MeterScale.VU -> listOf(
                ColorThreshold(-10.0, getRedColor()),
                ColorThreshold(-24.0, getYellowColor()),
                ColorThreshold(-60.0, getGreenColor())
            )
        }
        // Sorting runs once per key, before caching, so the order of the lists above need not
        // match the comparator's order.
        val result = unsorted.sortedWith(LevelComparator())
        cache[cacheKey] = result
        return result
    }
}

// Segment colours, from the loudest band down
private fun getPurpleColor(): Color = Color(0xFFBF5AF2)

private fun getRedColor(): Color = Color(0xFFFF453A)

private fun getYellowColor(): Color = Color(0xFFFFD60A)

private fun getGreenColor(): Color = Color(0xFF30D158)
