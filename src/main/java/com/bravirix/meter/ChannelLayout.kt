package com.bravirix.meter

/** The meter's channel layout (AppSettings.meterMode); id and key are the name written to files. */
enum class ChannelLayout(val pairs: List<Pair<Int, Int>>) {
    /**
     * Mono has no pairs, so its labels list is empty.
     */
    Mono(emptyList()),
    /**
     * Stereo pairs all sixteen channels two by two, from 0 with 1 up to 14 with 15.
     */
    Stereo(listOf(0 to 1, 2 to 3, 4 to 5, 6 to 7, 8 to 9, 10 to 11, 12 to 13, 14 to 15)),
    Mix(listOf(0 to 1)),
    Surround(listOf(0 to 1, 4 to 5)),
    Surround7(listOf(0 to 1, 4 to 5, 6 to 7)),
    Atmos(listOf(0 to 1, 4 to 5, 6 to 7, 10 to 11, 14 to 15)),
    Atmos9(listOf(0 to 1, 4 to 5, 6 to 7, 8 to 9, 10 to 11, 12 to 13, 14 to 15));

    /**
     * id and key both return the constant name, so renaming an entry changes what files hold and
     * what find matches.
     */
    val id: String get() = name
    val key: String get() = name

    /** Short channel names of each pair, e.g. "L" to "R". */
    val labels: List<Pair<String, String>>
        get() = pairs.map { (l, r) -> AppSettings.getChannelNameFor(l) to AppSettings.getChannelNameFor(r) }

    companion object {
        fun find(key: String): ChannelLayout? = PresetFinder.find(key)
    }
}
