package com.bravirix.meter;

import androidx.compose.runtime.internal.ComposableLambdaKt;
import kotlin.jvm.functions.Function2;

/**
 * Holds the composable lambda singletons of the main view.
 */
public final class ComposableFunctionsD {

    /**
     * This is a stateless holder. Both lambdas are created once, when the class loads.
     */
    public static final ComposableFunctionsD INSTANCE = new ComposableFunctionsD();

    private static Function2 composable1;
    private static Function2 composable2;

    static {
        // The two keys differ, so the preview and the background remain separate lambdas.
        composable1 = (Function2) ComposableLambdaKt.composableLambdaInstance(1237862285, false, MainPreviewComposable.INSTANCE);
        composable2 = (Function2) ComposableLambdaKt.composableLambdaInstance(-1168578616, false, MainBackgroundComposable.INSTANCE);
    }

    public static Function2 getComposable1() {
        return composable1;
    }

    public static Function2 getComposable2() {
        return composable2;
    }
}
