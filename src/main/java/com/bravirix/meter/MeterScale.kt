package com.bravirix.meter

/** Scale of the level meters; 0 dBu is taken as -20 dBFS, VU reads the dBFS average. */
enum class MeterScale(val key: String, private val offsetDb: Double) {
    DBFS("dbfs", 0.0),
    /**
     * With a 20 dB offset, a level of -20 dBFS reads 0 dBu.
     */
    DBU("dbu", 20.0),
    VU("vu", 0.0);

    val id: String get() = key

    /** A dBFS level on this scale. */
    fun toScale(dbfs: Double): Double = dbfs + offsetDb

    /** A dBFS level on this scale for the Mix layout. */
    fun toMixScale(dbfs: Double): Double = toScale(dbfs)

    companion object {
        // The result is nullable. An unknown key yields no scale.
        fun scalesFor(key: String): MeterScale? = ScaleFinder.find(key)
    }
}
