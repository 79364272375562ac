package com.bravirix.meter

/** Looks up a ChannelSpec by id; returns null when none matches. */
fun findChannelSpec(id: String): ChannelSpec? = ChannelSpec.entries.find { it.id == id }
