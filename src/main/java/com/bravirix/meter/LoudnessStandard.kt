package com.bravirix.meter

/** Surround track arrangement; id, key and displayName are the same text. */
enum class LoudnessStandard(val displayName: String) {
    ITU("ITU"),
    SMPTE("SMPTE");

    val id: String get() = displayName
    val key: String get() = displayName

    companion object {
        /**
         * Delegates to StyleLookup, and callers must handle the nullable result.
         */
        fun findStyle(name: String): LoudnessStandard? = StyleLookup.findStyle(name)
    }
}
