package com.bravirix.meter;

import androidx.compose.runtime.internal.ComposableLambdaKt;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;

/**
 * Holds the composable lambda singletons of the preferences view.
 */
public final class ComposableFunctionsH {

    /**
     * This is a stateless holder for thirteen lambdas, created once when the class initializes.
     */
    public static final ComposableFunctionsH INSTANCE = new ComposableFunctionsH();

    private static Function3 composable1;
    private static Function3 composable2;
    private static Function3 composable3;
    private static Function3 composable4;
    private static Function2 composable5;
    private static Function2 composable6;
    private static Function3 composable7;
    private static Function3 composable8;
    private static Function3 composable9;
    private static Function2 composable10;
    private static Function2 composable11;
    private static Function3 composable12;
    private static Function3 composable13;

    static {
        // Every key is distinct within this block, so no two entries share an identity.
        composable1 = (Function3) ComposableLambdaKt.composableLambdaInstance(-1865333154, false, PrefsViewLambda1.INSTANCE);
        composable2 = (Function3) ComposableLambdaKt.composableLambdaInstance(-104650761, false, PrefsSaveContent.INSTANCE);
        composable3 = (Function3) ComposableLambdaKt.composableLambdaInstance(-1726664234, false, PrefsRemoveContent.INSTANCE);
        composable4 = (Function3) ComposableLambdaKt.composableLambdaInstance(727114257, false, PrefsCancelContent.INSTANCE);
        // The studio name and example studio content are two-argument lambdas.
        composable5 = (Function2) ComposableLambdaKt.composableLambdaInstance(-1966505648, false, PrefsStudioNameContent.INSTANCE);
        composable6 = (Function2) ComposableLambdaKt.composableLambdaInstance(-1518641184, false, PrefsExampleStudioContent.INSTANCE);
        composable7 = (Function3) ComposableLambdaKt.composableLambdaInstance(-992383632, false, PrefsResetContent.INSTANCE);
        // The footer cancel and save buttons are separate entries from the earlier cancel and save
        // contents, with different keys.
        composable8 = (Function3) ComposableLambdaKt.composableLambdaInstance(-1566191434, false, PrefsFooterCancelContent.INSTANCE);
        composable9 = (Function3) ComposableLambdaKt.composableLambdaInstance(-156473875, false, PrefsFooterSaveContent.INSTANCE);
        composable10 = (Function2) ComposableLambdaKt.composableLambdaInstance(-1302597403, false, PrefsViewLambda10.INSTANCE);
        composable11 = (Function2) ComposableLambdaKt.composableLambdaInstance(-978358898, false, PrefsViewLambda11.INSTANCE);
        composable12 = (Function3) ComposableLambdaKt.composableLambdaInstance(255192424, false, PrefsViewLambda12.INSTANCE);
        composable13 = (Function3) ComposableLambdaKt.composableLambdaInstance(607627180, false, PrefsViewLambda13.INSTANCE);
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

    /**
     * Only this getter and those for composable6, 10 and 11 return Function2.
     */
    public static Function2 getComposable5() {
        return composable5;
    }

    public static Function2 getComposable6() {
        return composable6;
    }

    public static Function3 getComposable7() {
        return composable7;
    }

    public static Function3 getComposable8() {
        return composable8;
    }

    public static Function3 getComposable9() {
        return composable9;
    }

    public static Function2 getComposable10() {
        return composable10;
    }

    public static Function2 getComposable11() {
        return composable11;
    }

    public static Function3 getComposable12() {
        return composable12;
    }

    public static Function3 getComposable13() {
        return composable13;
    }
}
