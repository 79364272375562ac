package com.bravirix.meter;

import androidx.compose.runtime.internal.ComposableLambdaKt;
import kotlin.jvm.functions.Function2;

/**
 * Holds the composable lambda singletons of the meter main view.
 */
public final class MeterMainComposables {

    /**
     * This is a stateless holder. Both lambdas are created once, on first use of the class.
     */
    public static final MeterMainComposables INSTANCE = new MeterMainComposables();

    /**
     * Assigned once in the static initializer below and never reassigned, so every call to the
     * getter returns the same instance.
     */
    private static Function2 preview;
    private static Function2 helpWindowPreview;

    static {
        // The keys are distinct, so the preview and the other never share a lambda.
        preview = (Function2) ComposableLambdaKt.composableLambdaInstance(-234622185, false, MeterMainPreviewComposable.INSTANCE);
        helpWindowPreview = (Function2) ComposableLambdaKt.composableLambdaInstance(1586195521, false, HelpWindowPreviewComposable.INSTANCE);
    }

    /**
     * Returns the lambda keyed -234622185. It is never null once the class has been initialized.
     */
    public static Function2 getPreview() {
        return preview;
    }

    public static Function2 getHelpWindowPreview() {
        return helpWindowPreview;
    }
}
