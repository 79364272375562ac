package com.bravirix.meter

/** Goniometer scope mode; key is the value sent to the plugin. */
enum class ScopeMode(val label: String, val key: String) {
    VU("VU", "vu"),
    LED("LED", "led");

    /**
     * id is the constant name, so renaming an entry changes its id.
     */
    val id: String get() = name
}
