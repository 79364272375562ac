package com.bravirix.meter

/** The meter's drawing style; id is the name written to the settings file, label the preset value. */
enum class MeterStyle(val label: String) {
    CLASSIC("Classic"),
    MODERN("Modern"),
    VU("VU"),
    SPECTRO("Spectrum"),
    HISTO("Histogram");

    val id: String get() = name

    companion object {
        /**
         * An exact, case-sensitive match on the enum name. Returns null when nothing matches.
         */
        fun fromName(name: String): MeterStyle? = entries.firstOrNull { it.name == name }
        fun findByLabel(label: String): MeterStyle? = FirstMatchByLabel.findByLabel(label)
    }
}
