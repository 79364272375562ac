/*
 * Creates two no-argument composable lambdas, a preview and a background, once when the class
 * initializes. Each comes from a singleton object with its own key, and a static getter returns it
 * unchanged.
 */
package com.bravirix.meter;

import androidx.compose.runtime.internal.ComposableLambdaKt;
import kotlin.jvm.functions.Function2;

/**
 * Holds the composable lambda singletons of the main view.
 */
public final class MainViewComposables {

    public static final MainViewComposables INSTANCE = new MainViewComposables();

    private static Function2 preview;
    private static Function2 background;

    static {
        preview = (Function2) ComposableLambdaKt.composableLambdaInstance(1237862285, false, MainPreviewComposable.INSTANCE);
        background = (Function2) ComposableLambdaKt.composableLambdaInstance(-1168578616, false, MainBackgroundComposable.INSTANCE);
    }

    public static Function2 getPreview() {
        return preview;
    }

    public static Function2 getBackground() {
        return background;
    }
}
