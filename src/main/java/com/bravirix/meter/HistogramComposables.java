/*
 * Creates the composable lambdas the histogram controls use for icons, placeholder text, button
 * labels and an example, once at class initialization, and exposes each through a static getter.
 * Seven are Function2. The save, remove and cancel labels are Function3, so each of those three
 * takes one argument more than the others.
 */
package com.bravirix.meter;

import androidx.compose.runtime.internal.ComposableLambdaKt;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;

/**
 * Holds the composable lambda singletons of the histogram section.
 */
public final class HistogramComposables {

    public static final HistogramComposables INSTANCE = new HistogramComposables();

    /**
     * Each field is written once by the static block and never reassigned in this class, so
     * repeated getter calls return the same lambda object.
     */
    private static Function2 refreshIcon;
    private static Function2 clearIcon;
    private static Function2 customPlaceholder;
    private static Function3 saveLabel;
    private static Function3 removeLabel;
    private static Function3 cancelLabel;
    private static Function2 customTargetLabel;
    private static Function2 minusLabel;
    private static Function2 plusLabel;
    private static Function2 platformExample;

    static {
        // Each call pairs a content block with its own integer key and a false flag, and all ten
        // keys in this block are different.
        refreshIcon = (Function2) ComposableLambdaKt.composableLambdaInstance(-409449683, false, HistogramRefreshButtonKt.getHistogramRefreshButton());
        clearIcon = (Function2) ComposableLambdaKt.composableLambdaInstance(1612561060, false, HistogramClearButtonKt.getHistogramClearButton());
        customPlaceholder = (Function2) ComposableLambdaKt.composableLambdaInstance(944274377, false, HistogramCustomPlaceholderKt.getHistogramCustomPlaceholder());
        saveLabel = (Function3) ComposableLambdaKt.composableLambdaInstance(-797698484, false, HistogramSaveButtonKt.getHistogramSaveButton());
        removeLabel = (Function3) ComposableLambdaKt.composableLambdaInstance(-913292275, false, HistogramRemoveButtonKt.getHistogramRemoveButton());
        cancelLabel = (Function3) ComposableLambdaKt.composableLambdaInstance(-1232486926, false, HistogramCancelButtonKt.getHistogramCancelButton());
        customTargetLabel = (Function2) ComposableLambdaKt.composableLambdaInstance(682089043, false, HistogramCustomTargetLabelKt.getHistogramCustomTargetLabel());
        minusLabel = (Function2) ComposableLambdaKt.composableLambdaInstance(929554059, false, HistogramMinusLabelKt.getHistogramMinusLabel());
        // This block is the singleton object HistogramPlusButtonContent, not a value read from a
        // top-level getter as on the other lines.
        plusLabel = (Function2) ComposableLambdaKt.composableLambdaInstance(-167597054, false, HistogramPlusButtonContent.INSTANCE);
        platformExample = (Function2) ComposableLambdaKt.composableLambdaInstance(-1425067581, false, HistogramPlatformExampleKt.getHistogramPlatformExample());
    }

    public static Function2 getRefreshIcon() {
        return refreshIcon;
    }

    public static Function2 getClearIcon() {
        return clearIcon;
    }

    public static Function2 getCustomPlaceholder() {
        return customPlaceholder;
    }

    /**
     * These three getters return Function3, matching saveLabel to cancelLabel. Calling them with
     * two arguments is not possible.
     */
    public static Function3 getSaveLabel() {
        return saveLabel;
    }

    public static Function3 getRemoveLabel() {
        return removeLabel;
    }

    public static Function3 getCancelLabel() {
        return cancelLabel;
    }

    public static Function2 getCustomTargetLabel() {
        return customTargetLabel;
    }

    public static Function2 getMinusLabel() {
        return minusLabel;
    }

    public static Function2 getPlusLabel() {
        return plusLabel;
    }

    public static Function2 getPlatformExample() {
        // Like the other getters, this one has no null check. It relies on the static block having
        // filled the field before any static method runs.
        return platformExample;
    }
}
