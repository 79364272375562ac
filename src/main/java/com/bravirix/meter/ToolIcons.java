package com.bravirix.meter;

import androidx.compose.runtime.internal.ComposableLambdaKt;
import kotlin.jvm.functions.Function3;

/**
 * Holds the composable lambda singletons of the logo picker.
 */
public final class ToolIcons {

    /**
     * This is a stateless holder. The five lambdas are built once, when the class is initialized.
     */
    public static final ToolIcons INSTANCE = new ToolIcons();

    private static Function3 composable1;
    private static Function3 composable2;
    private static Function3 composable3;
    private static Function3 composable4;
    private static Function3 composable5;

    static {
        // Each integer key is unique, so the five entries stay distinct lambdas.
        composable1 = (Function3) ComposableLambdaKt.composableLambdaInstance(-1274178132, false, LogoPickerCancelContent.INSTANCE);
        composable2 = (Function3) ComposableLambdaKt.composableLambdaInstance(-285862891, false, LogoPickerSaveLogoContent.INSTANCE);
        composable3 = (Function3) ComposableLambdaKt.composableLambdaInstance(-399846717, false, BrowseFilesLabelComposable.INSTANCE);
        composable4 = (Function3) ComposableLambdaKt.composableLambdaInstance(1196832876, false, RemoveCustomLogoLabelComposable.INSTANCE);
        composable5 = (Function3) ComposableLambdaKt.composableLambdaInstance(-1204873561, false, DoneLabelComposable.INSTANCE);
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
