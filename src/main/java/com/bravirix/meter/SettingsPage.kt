package com.bravirix.meter

/** A page of the preferences panel; id is the name, title the page-bar label. */
enum class SettingsPage(val title: String) {
    DISPLAY("Display"),
    METER_MODES("Meter Modes"),
    PEAK("Peak"),
    LOUDNESS("Loudness"),
    CONNECTION("Connection"),
    PRESETS("Presets"),
    UTIL("Util"),
    HELP("Help");

    val id: String get() = name

    companion object {
        /**
         * Matches on the constant name. An unknown or renamed id gives null, and loadPreset then
         * keeps the current page.
         */
        fun findById(id: String): SettingsPage? = entries.firstOrNull { it.id == id }
    }
}
