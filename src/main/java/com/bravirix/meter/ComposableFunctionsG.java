package com.bravirix.meter;

import androidx.compose.runtime.internal.ComposableLambdaKt;
import kotlin.jvm.functions.Function3;

/**
 * Holds the composable lambda singletons of the meter view.
 */
public final class ComposableFunctionsG {

    /**
     * This is a stateless holder. All five lambdas are Function3 and are created once in the
     * static block.
     */
    public static final ComposableFunctionsG INSTANCE = new ComposableFunctionsG();

    private static Function3 composable1;
    private static Function3 composable2;
    private static Function3 composable3;
    private static Function3 composable4;
    private static Function3 composable5;

    static {
        composable1 = (Function3) ComposableLambdaKt.composableLambdaInstance(-1599049478, false, ModernStereoLayout.INSTANCE);
        composable2 = (Function3) ComposableLambdaKt.composableLambdaInstance(2124666585, false, ModernSurroundLayout.INSTANCE);
        composable3 = (Function3) ComposableLambdaKt.composableLambdaInstance(1553415352, false, ModernSurround7Layout.INSTANCE);
        composable4 = (Function3) ComposableLambdaKt.composableLambdaInstance(982164119, false, ModernAtmosLayout.INSTANCE);
        composable5 = (Function3) ComposableLambdaKt.composableLambdaInstance(-598071785, false, ModernAtmos9Layout.INSTANCE);
    }

    public static Function3 getComposable1() {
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

    public static Function3 getComposable5() {
        return composable5;
    }
}
