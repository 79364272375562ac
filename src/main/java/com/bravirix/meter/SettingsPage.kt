package com.bravirix.meter

/** A page of the preferences panel; id is the name. */
enum class SettingsPage {
    DISPLAY,
    HELP;

    val id: String get() = name

    companion object {
        fun findById(id: String): SettingsPage? = entries.firstOrNull { it.id == id }
    }
}
