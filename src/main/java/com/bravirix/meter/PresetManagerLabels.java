/*
 * Creates the preset controls' composable lambdas once at class initialization, all from singleton
 * objects and returned by static getters. The name label is a Function2 that takes no argument,
 * and the load, save and delete labels are Function3, taking one argument each.
 */
package com.bravirix.meter;

import androidx.compose.runtime.internal.ComposableLambdaKt;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;

/**
 * Holds the composable lambda singletons of the preset controls.
 */
public final class PresetManagerLabels {

    public static final PresetManagerLabels INSTANCE = new PresetManagerLabels();

    private static Function2 newPresetNameLabel;
    private static Function3 loadLabel;
    private static Function3 saveLabel;
    private static Function3 deleteLabel;

    static {
        newPresetNameLabel = (Function2) ComposableLambdaKt.composableLambdaInstance(1474158598, false, NewPresetNameLabelComposable.INSTANCE);
        loadLabel = (Function3) ComposableLambdaKt.composableLambdaInstance(-557065695, false, LoadLabelComposable.INSTANCE);
        saveLabel = (Function3) ComposableLambdaKt.composableLambdaInstance(-1649048118, false, SaveLabelComposable.INSTANCE);
        deleteLabel = (Function3) ComposableLambdaKt.composableLambdaInstance(-876006167, false, DeleteLabelComposable.INSTANCE);
    }

    public static Function2 getNewPresetNameLabel() {
        return newPresetNameLabel;
    }

    public static Function3 getLoadLabel() {
        return loadLabel;
    }

    /**
     * This is separate from HistogramComposables.getSaveLabel, which wraps a different block under
     * a different key, so the two save labels are different objects.
     */
    public static Function3 getSaveLabel() {
        return saveLabel;
    }

    public static Function3 getDeleteLabel() {
        return deleteLabel;
    }
}
