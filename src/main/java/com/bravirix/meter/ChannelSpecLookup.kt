package com.bravirix.meter

/** Looks up a MeterLayout by id; returns null when none matches. */
fun findChannelSpec(id: String): MeterLayout? = MeterLayout.entries.find { it.id == id }
