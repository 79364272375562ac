package com.bravirix.meter;

import androidx.compose.runtime.internal.ComposableLambdaKt;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;

/**
 * Holds the composable lambda singletons of the preset controls.
 */
public final class ComposableFunctionsE {

    /**
     * This is a stateless holder. Its lambdas are built once, in the static block.
     */
    public static final ComposableFunctionsE INSTANCE = new ComposableFunctionsE();

    private static Function2 composable1;
    private static Function3 composable2;
    private static Function3 composable3;
    private static Function3 composable4;

    static {
        // All keys are distinct, so each label keeps its own lambda identity.
        composable1 = (Function2) ComposableLambdaKt.composableLambdaInstance(1474158598, false, NewPresetNameLabelComposable.INSTANCE);
        composable2 = (Function3) ComposableLambdaKt.composableLambdaInstance(-557065695, false, LoadLabelComposable.INSTANCE);
        composable3 = (Function3) ComposableLambdaKt.composableLambdaInstance(-1649048118, false, SaveLabelComposable.INSTANCE);
        composable4 = (Function3) ComposableLambdaKt.composableLambdaInstance(-876006167, false, DeleteLabelComposable.INSTANCE);
    }

    public static Function2 getComposable1() {
        return composable1;
    }

    public static Function3 getComposable2() {
        return composable2;
    }

    public static Function3 getComposable3() {
        return composable3;
    }

    public static Function3 getComposable4() {
        return composable4;
    }
}
