/*
 * Builds one composable lambda for each help section the first time the class is initialized, and
 * hands each out through a static getter. Each lambda wraps a content block read from
 * HelpWindowContentKt and is paired with its own integer key and a false flag. All eight are
 * Function2, the shape of a composable that takes nothing beyond the composer and an int of change
 * flags.
 */
package com.bravirix.meter;

import androidx.compose.runtime.internal.ComposableLambdaKt;
import kotlin.jvm.functions.Function2;

/**
 * Holds the composable lambda singletons of the help sections.
 */
public final class HelpSectionComposables {

    public static final HelpSectionComposables INSTANCE = new HelpSectionComposables();

    /**
     * These fields are static and not final, but only the static block below writes them, so every
     * getter call returns the same instance.
     */
    private static Function2 connectionHelp;
    private static Function2 meterModesHelp;
    private static Function2 histogramHelp;
    private static Function2 loudnessHelp;
    private static Function2 displayHelp;
    private static Function2 peakHelp;
    private static Function2 presetsHelp;
    private static Function2 utilHelp;

    static {
        // The cast to raw Function2 drops the type arguments, so the compiler checks nothing about
        // what is passed when the lambda is later invoked.
        connectionHelp = (Function2) ComposableLambdaKt.composableLambdaInstance(806546710, false, HelpWindowContentKt.getShowConnectionHelp());
        meterModesHelp = (Function2) ComposableLambdaKt.composableLambdaInstance(816545069, false, HelpWindowContentKt.getShowMeterModesHelp());
        histogramHelp = (Function2) ComposableLambdaKt.composableLambdaInstance(-1972167376, false, HelpWindowContentKt.getShowHistogramHelp());
        loudnessHelp = (Function2) ComposableLambdaKt.composableLambdaInstance(827370114, false, HelpWindowContentKt.getShowMeterLoudnessHelp());
        displayHelp = (Function2) ComposableLambdaKt.composableLambdaInstance(1651065371, false, HelpWindowContentKt.getShowMeterDisplayHelp());
        peakHelp = (Function2) ComposableLambdaKt.composableLambdaInstance(194348044, false, HelpWindowContentKt.getShowMeterPeakHelp());
        presetsHelp = (Function2) ComposableLambdaKt.composableLambdaInstance(-1364309463, false, HelpWindowContentKt.getShowMeterPresetsHelp());
        utilHelp = (Function2) ComposableLambdaKt.composableLambdaInstance(1455190793, false, HelpWindowContentKt.getShowMeterUtilHelp());
    }

    /**
     * The getters do no work of their own. A static method call first initializes the class, so
     * the static block has already filled every field before any getter returns.
     */
    public static Function2 getConnectionHelp() {
        return connectionHelp;
    }

    public static Function2 getMeterModesHelp() {
        return meterModesHelp;
    }

    public static Function2 getHistogramHelp() {
        return histogramHelp;
    }

    public static Function2 getLoudnessHelp() {
        return loudnessHelp;
    }

    public static Function2 getDisplayHelp() {
        return displayHelp;
    }

    public static Function2 getPeakHelp() {
        return peakHelp;
    }

    public static Function2 getPresetsHelp() {
        return presetsHelp;
    }

    public static Function2 getUtilHelp() {
        return utilHelp;
    }
}
