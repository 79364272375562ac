package com.bravirix.meter;

import androidx.compose.runtime.internal.ComposableLambdaKt;
import kotlin.jvm.functions.Function2;

/**
 * Holds the composable lambda singletons of the help sections.
 */
public final class ComposableFunctionsA {

    /**
     * There is no other instance state. All lambdas are static and are created once, on first
     * access to the class.
     */
    public static final ComposableFunctionsA INSTANCE = new ComposableFunctionsA();

    private static Function2 composable1;
    private static Function2 composable2;
    private static Function2 composable3;
    private static Function2 composable4;
    private static Function2 composable5;
    private static Function2 composable6;
    private static Function2 composable7;
    private static Function2 composable8;

    static {
        // Each integer key here is distinct, and no other holder uses it either. Reusing a key
        // would make two lambdas share one identity.
        composable1 = (Function2) ComposableLambdaKt.composableLambdaInstance(806546710, false, HelpWindowContentKt.getShowConnectionHelp());
        composable2 = (Function2) ComposableLambdaKt.composableLambdaInstance(816545069, false, HelpWindowContentKt.getShowMeterModesHelp());
        composable3 = (Function2) ComposableLambdaKt.composableLambdaInstance(-1972167376, false, HelpWindowContentKt.getShowHistogramHelp());
        composable4 = (Function2) ComposableLambdaKt.composableLambdaInstance(827370114, false, HelpWindowContentKt.getShowMeterLoudnessHelp());
        composable5 = (Function2) ComposableLambdaKt.composableLambdaInstance(1651065371, false, HelpWindowContentKt.getShowMeterDisplayHelp());
        composable6 = (Function2) ComposableLambdaKt.composableLambdaInstance(194348044, false, HelpWindowContentKt.getShowMeterPeakHelp());
        composable7 = (Function2) ComposableLambdaKt.composableLambdaInstance(-1364309463, false, HelpWindowContentKt.getShowMeterPresetsHelp());
        composable8 = (Function2) ComposableLambdaKt.composableLambdaInstance(1455190793, false, HelpWindowContentKt.getShowMeterUtilHelp());
    }

    /**
     * The getters below return Function2, so callers may invoke them only with two arguments.
     */
    public static Function2 getComposable1() {
        return composable1;
    }

    public static Function2 getComposable2() {
        return composable2;
    }

    public static Function2 getComposable3() {
        return composable3;
    }

    public static Function2 getComposable4() {
        return composable4;
    }

    public static Function2 getComposable5() {
        return composable5;
    }

    public static Function2 getComposable6() {
        return composable6;
    }

    public static Function2 getComposable7() {
        return composable7;
    }

    public static Function2 getComposable8() {
        return composable8;
    }
}
