package com.bravirix.meter

/** How a histogram line is drawn; value is the Int stored in the settings. */
enum class StreamMode(val label: String) {
    OFF("Off"),
    LINE("Line"),
    FILL("Fill");

    /**
     * The ordinal is what gets stored, so reordering the entries changes the meaning of saved
     * settings.
     */
    val value: Int get() = ordinal

    fun next(): StreamMode = entries[(ordinal + 1) % entries.size]
    fun key(): Int = value
}
