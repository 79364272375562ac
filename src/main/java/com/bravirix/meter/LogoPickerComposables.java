/*
 * Holds five composable lambdas for the logo picker's cancel, save, browse, remove and done
 * labels, each built once in the static initializer from a singleton object. All five are
 * Function3, so each takes one argument besides the composer and change flags, and each is read
 * back through a matching static getter.
 */
package com.bravirix.meter;

import androidx.compose.runtime.internal.ComposableLambdaKt;
import kotlin.jvm.functions.Function3;

/**
 * Holds the composable lambda singletons of the logo picker.
 */
public final class LogoPickerComposables {

    public static final LogoPickerComposables INSTANCE = new LogoPickerComposables();

    /**
     * Only the static block writes these fields and there is no setter, so each getter hands out
     * the same object every time.
     */
    private static Function3 cancel;
    private static Function3 saveLogo;
    private static Function3 browseFilesLabel;
    private static Function3 removeCustomLogoLabel;
    private static Function3 doneLabel;

    static {
        // The five keys all differ, so no two of these lambdas share a key.
        cancel = (Function3) ComposableLambdaKt.composableLambdaInstance(-1274178132, false, LogoPickerCancelContent.INSTANCE);
        saveLogo = (Function3) ComposableLambdaKt.composableLambdaInstance(-285862891, false, LogoPickerSaveLogoContent.INSTANCE);
        browseFilesLabel = (Function3) ComposableLambdaKt.composableLambdaInstance(-399846717, false, BrowseFilesLabelComposable.INSTANCE);
        removeCustomLogoLabel = (Function3) ComposableLambdaKt.composableLambdaInstance(1196832876, false, RemoveCustomLogoLabelComposable.INSTANCE);
        doneLabel = (Function3) ComposableLambdaKt.composableLambdaInstance(-1204873561, false, DoneLabelComposable.INSTANCE);
    }

    public static Function3 getCancel() {
        return cancel;
    }

    public static Function3 getSaveLogo() {
        return saveLogo;
    }

    public static Function3 getBrowseFilesLabel() {
        return browseFilesLabel;
    }

    public static Function3 getRemoveCustomLogoLabel() {
        return removeCustomLogoLabel;
    }

    public static Function3 getDoneLabel() {
        return doneLabel;
    }
}
