/*
 * Holds a fixed, ordered list of seven named loudness targets. It also converts a position to a
 * level along an exponential curve, with the matching logarithmic inverse.
 */
package com.bravirix.meter;

import java.util.List;

import kotlin.collections.CollectionsKt;

/**
 * Defines the available loudness target presets and the conversion
 * between a normalized position and a level.
 */
public final class LoudnessPresets {

    public static final LoudnessPresets INSTANCE = new LoudnessPresets();

    private static final List<LoudnessTarget> presets;

    private LoudnessPresets() {}

    static {
        List<LoudnessTarget> listOfPresets;
        // Entries run from the loudest target (-9) to the quietest (-27). getPresets returns this
        // same list instance on every call.
        listOfPresets = CollectionsKt.listOf(
                new LoudnessTarget(-9.0, "Streaming (loud) -9"),
                new LoudnessTarget(-14.0, "Streaming -14"),
                new LoudnessTarget(-16.0, "Podcast -16"),
                new LoudnessTarget(-18.0, "EBU R128 Music -18"),
                new LoudnessTarget(-23.0, "EBU R128 -23"),
                new LoudnessTarget(-24.0, "ATSC A/85 -24"),
                new LoudnessTarget(-27.0, "NETFLIX -27")
        );
        presets = listOfPresets;
    }

    public static List<LoudnessTarget> getPresets() {
        return presets;
    }

    /**
     * Maps a normalized position to 60 * 90^position.
     */
    public static double normalizedToLevel(double position) {
        double logMin, logMax, result;
        logMin = Math.log(60.0);
        logMax = Math.log(90.0);
        // Worked example: position 0 gives 60, 0.5 gives about 569.2 and 1 gives 5400. Each step
        // of one unit in position multiplies the output by 90.
        result = Math.exp(position * logMax + logMin);
        return result;
    }

    /**
     * Inverse of normalizedToLevel.
     */
    public static double levelToNormalized(double levelLufs) {
        double logMax, normalized;
        logMax = Math.log(90.0);
        // Worked example: 5400 gives log(90)/log(90) = 1. The ratio levelLufs/60 must be positive:
        // zero gives negative infinity and a negative value gives NaN.
        normalized = Math.log(levelLufs / 60.0) / logMax;
        return normalized;
    }
}
