/*
 * Lists the help window's pages in a fixed order, each with a private display title that label()
 * returns.
 */
package com.bravirix.meter

/** A page of the help window. */
enum class HelpTopic(private val title: String) {
    DISPLAY("Display"),
    PEAK("Peak"),
    LOUDNESS("Loudness"),
    METER_MODES("Meter Modes"),
    HISTOGRAM("Histogram"),
    CONNECTION("Connection"),
    PRESETS("Presets"),
    UTIL("Util"),
    KEYBOARD("Keyboard");

    fun label(): String = title
}
