package com.bravirix.meter

/** Stream format reported by the server; code (= ordinal) is the value on the wire. */
enum class DetectedFormat(val channelCount: Int, val displayName: String) {
    /**
     * UNKNOWN is code 0 with no channels; inserting an entry anywhere but the end shifts every
     * later wire code.
     */
    UNKNOWN(0, "Unknown"),
    STEREO(2, "Stereo"),
    QUAD(4, "Quad"),
    FILM5_0(5, "5.0"),
    FILM5_1(6, "5.1"),
    FILM7_0(7, "7.0"),
    FILM7_1(8, "7.1"),
    ATMOS7_0_2(9, "7.0.2"),
    ATMOS7_1_2(10, "7.1.2"),
    ATMOS7_0_4(11, "7.0.4"),
    ATMOS7_1_4(12, "7.1.4"),
    ATMOS9_0_4(13, "9.0.4"),
    ATMOS9_1_4(14, "9.1.4"),
    ATMOS9_0_6(15, "9.0.6"),
    ATMOS9_1_6(16, "9.1.6");

    val code: Int get() = ordinal
}
