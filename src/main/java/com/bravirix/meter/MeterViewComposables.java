/*
 * Builds the Function3 composable lambdas that wrap the Modern stereo, surround, surround7, atmos
 * and atmos9 layout objects once at class initialization, and returns each from a static getter.
 * Each lambda takes one argument besides the composer and change flags.
 */
package com.bravirix.meter;

import androidx.compose.runtime.internal.ComposableLambdaKt;
import kotlin.jvm.functions.Function3;

/**
 * Holds the composable lambda singletons of the meter view.
 */
public final class MeterViewComposables {

    public static final MeterViewComposables INSTANCE = new MeterViewComposables();

    private static Function3 stereoMeters;
    private static Function3 surroundMeters;
    private static Function3 surround7Meters;
    private static Function3 atmosMeters;
    private static Function3 atmos9Meters;

    static {
        // The five keys are distinct, and nothing else in the class reassigns the field each
        // lambda is stored in.
        stereoMeters = (Function3) ComposableLambdaKt.composableLambdaInstance(-1599049478, false, ModernStereoLayout.INSTANCE);
        surroundMeters = (Function3) ComposableLambdaKt.composableLambdaInstance(2124666585, false, ModernSurroundLayout.INSTANCE);
        surround7Meters = (Function3) ComposableLambdaKt.composableLambdaInstance(1553415352, false, ModernSurround7Layout.INSTANCE);
        atmosMeters = (Function3) ComposableLambdaKt.composableLambdaInstance(982164119, false, ModernAtmosLayout.INSTANCE);
        atmos9Meters = (Function3) ComposableLambdaKt.composableLambdaInstance(-598071785, false, ModernAtmos9Layout.INSTANCE);
    }

    /**
     * Nothing here maps a ChannelLayout to one of these getters; each getter simply returns its
     * field.
     */
    public static Function3 getStereoMeters() {
        return stereoMeters;
    }

    public static Function3 getSurroundMeters() {
        return surroundMeters;
    }

    public static Function3 getSurround7Meters() {
        return surround7Meters;
    }

    public static Function3 getAtmosMeters() {
        return atmosMeters;
    }

    public static Function3 getAtmos9Meters() {
        return atmos9Meters;
    }
}
