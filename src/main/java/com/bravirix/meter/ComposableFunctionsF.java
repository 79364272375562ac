package com.bravirix.meter;

import androidx.compose.runtime.internal.ComposableLambdaKt;
import kotlin.jvm.functions.Function2;

/**
 * Holds the composable lambda singletons of the meter main view.
 */
public final class ComposableFunctionsF {

    /**
     * This is a stateless holder. Both lambdas are created once, on first use of the class.
     */
    public static final ComposableFunctionsF INSTANCE = new ComposableFunctionsF();

    private static Function2 composable1;
    private static Function2 composable2;

    static {
        // The keys are distinct, so the preview and the title never share a lambda.
        composable1 = (Function2) ComposableLambdaKt.composableLambdaInstance(-234622185, false, MeterMainPreviewComposable.INSTANCE);
        composable2 = (Function2) ComposableLambdaKt.composableLambdaInstance(1586195521, false, MeterMainTitleComposable.INSTANCE);
    }

    public static Function2 getComposable1() {
        return composable1;
    }

    public static Function2 getComposable2() {
        return composable2;
    }
}
