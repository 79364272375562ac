package com.bravirix.meter

/** Which level the meters show; id and key are the name. */
enum class MeterOption {
    PEAK,
    ALL,
    AVERAGE;

    val id: String get() = name
    val key: String get() = name

    companion object {
        /**
         * The result is nullable, so callers must handle a key that matches no option.
         */
        fun find(key: String): MeterOption? = ModeFinder.find(key)
    }
}
