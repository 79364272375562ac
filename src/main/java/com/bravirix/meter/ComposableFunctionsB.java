package com.bravirix.meter;

import androidx.compose.runtime.internal.ComposableLambdaKt;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;

/**
 * Holds the composable lambda singletons of the histogram section.
 */
public final class ComposableFunctionsB {

    /**
     * This instance holds nothing. The lambdas live in static fields that are filled once when the
     * class loads.
     */
    public static final ComposableFunctionsB INSTANCE = new ComposableFunctionsB();

    private static Function2 composable1;
    private static Function2 composable2;
    private static Function2 composable3;
    private static Function3 composable4;
    private static Function3 composable5;
    private static Function3 composable6;
    private static Function2 composable7;
    private static Function2 composable8;
    private static Function2 composable9;
    private static Function2 composable10;

    static {
        // Every key differs from the others and from those in the other holders, so each lambda
        // keeps its own identity.
        composable1 = (Function2) ComposableLambdaKt.composableLambdaInstance(-409449683, false, HistogramRefreshButtonKt.getHistogramRefreshButton());
        composable2 = (Function2) ComposableLambdaKt.composableLambdaInstance(1612561060, false, HistogramClearButtonKt.getHistogramClearButton());
        composable3 = (Function2) ComposableLambdaKt.composableLambdaInstance(944274377, false, HistogramCustomPlaceholderKt.getHistogramCustomPlaceholder());
        // The add, remove and cancel buttons take three arguments, unlike the labels around them.
        composable4 = (Function3) ComposableLambdaKt.composableLambdaInstance(-797698484, false, HistogramSaveButtonKt.getHistogramSaveButton());
        composable5 = (Function3) ComposableLambdaKt.composableLambdaInstance(-913292275, false, HistogramRemoveButtonKt.getHistogramRemoveButton());
        composable6 = (Function3) ComposableLambdaKt.composableLambdaInstance(-1232486926, false, HistogramCancelButtonKt.getHistogramCancelButton());
        composable7 = (Function2) ComposableLambdaKt.composableLambdaInstance(682089043, false, HistogramCustomTargetLabelKt.getHistogramCustomTargetLabel());
        composable8 = (Function2) ComposableLambdaKt.composableLambdaInstance(929554059, false, HistogramMinusLabelKt.getHistogramMinusLabel());
        composable9 = (Function2) ComposableLambdaKt.composableLambdaInstance(-167597054, false, HistogramPlusButtonContent.INSTANCE);
        composable10 = (Function2) ComposableLambdaKt.composableLambdaInstance(-1425067581, false, HistogramPlatformExampleKt.getHistogramPlatformExample());
    }

    public static Function2 getComposable1() {
        return composable1;
    }

    public static Function2 getComposable2() {
        return composable2;
    }

    public static Function2 getComposable3() {
        return composable3;
    }

    /**
     * These three getters return Function3, matching composable4 to composable6. Calling them with
     * two arguments is not possible.
     */
    public static Function3 getComposable4() {
        return composable4;
    }

    public static Function3 getComposable5() {
        return composable5;
    }

    public static Function3 getComposable6() {
        return composable6;
    }

    public static Function2 getComposable7() {
        return composable7;
    }

    public static Function2 getComposable8() {
        return composable8;
    }

    public static Function2 getComposable9() {
        return composable9;
    }

    public static Function2 getComposable10() {
        return composable10;
    }
}
