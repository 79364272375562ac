package com.bravirix.meter

/** One stereo pair of input channels (0-based); id, key and displayName are the label, e.g. "1/2". */
enum class StereoPair(val label: String, val channels: List<Pair<Int, Int>>) {
    /**
     * The entry for label "2n-1/2n" holds the 0-based channels 2n-2 and 2n-1. For example, ST910
     * reads channels 8 and 9.
     */
    ST12("1/2", listOf(0 to 1)),
    ST34("3/4", listOf(2 to 3)),
    ST56("5/6", listOf(4 to 5)),
    ST78("7/8", listOf(6 to 7)),
    ST910("9/10", listOf(8 to 9)),
    ST1112("11/12", listOf(10 to 11)),
    ST1314("13/14", listOf(12 to 13)),
    ST1516("15/16", listOf(14 to 15));

    /**
     * These return the label, not the enum name: ST910.id is "9/10".
     */
    val id: String get() = label
    val key: String get() = label
    val displayName: String get() = label
    val channelPairs: List<Pair<Int, Int>> get() = channels

    /** Short channel names of each pair, e.g. "L" to "R". */
    val channelNames: List<Pair<String, String>>
        get() = channels.map { (l, r) -> AppSettings.getChannelNameFor(l) to AppSettings.getChannelNameFor(r) }

    fun label(): String = label

    companion object {
        fun all(): List<StereoPair> = entries
        fun findByName(name: String): StereoPair? = FirstMatchByName.findByName(name)
    }
}
