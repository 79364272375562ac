/*
 * Keeps thirteen composable lambdas for the preferences view's buttons, field labels and example
 * text. The static block builds them once from singleton content objects, and static getters read
 * them. Nine are Function3 and take one argument besides the composer and change flags. The other
 * four are Function2 and take no argument.
 */
package com.bravirix.meter;

import androidx.compose.runtime.internal.ComposableLambdaKt;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;

/**
 * Holds the composable lambda singletons of the preferences view.
 */
public final class PreferencesLabels {

    public static final PreferencesLabels INSTANCE = new PreferencesLabels();

    /**
     * These static fields have no setter, and the only writes are in the static block, so each
     * holds one lambda for as long as the class stays loaded.
     */
    private static Function3 plainResetContent;
    private static Function3 saveContent;
    private static Function3 removeContent;
    private static Function3 cancelContent;
    private static Function2 studioNameContent;
    private static Function2 exampleStudioContent;
    private static Function3 resetContent;
    private static Function3 footerCancelContent;
    private static Function3 footerSaveContent;
    private static Function2 exampleAddressContent;
    private static Function2 examplePortContent;
    private static Function3 registerContent;
    private static Function3 disconnectContent;

    static {
        // Each line passes its own integer key and false. The raw cast removes the type arguments,
        // so the compiler checks nothing about the arguments later passed to the lambda.
        plainResetContent = (Function3) ComposableLambdaKt.composableLambdaInstance(-1865333154, false, PrefsPlainResetContent.INSTANCE);
        saveContent = (Function3) ComposableLambdaKt.composableLambdaInstance(-104650761, false, PrefsSaveContent.INSTANCE);
        removeContent = (Function3) ComposableLambdaKt.composableLambdaInstance(-1726664234, false, PrefsRemoveContent.INSTANCE);
        cancelContent = (Function3) ComposableLambdaKt.composableLambdaInstance(727114257, false, PrefsCancelContent.INSTANCE);
        // From here on, Function2 and Function3 fields are mixed, so a lambda's arity follows from
        // its field's declared type and not from its position.
        studioNameContent = (Function2) ComposableLambdaKt.composableLambdaInstance(-1966505648, false, PrefsStudioNameContent.INSTANCE);
        exampleStudioContent = (Function2) ComposableLambdaKt.composableLambdaInstance(-1518641184, false, PrefsExampleStudioContent.INSTANCE);
        // resetContent wraps PrefsResetContent under its own key, so it is a different lambda from
        // plainResetContent, which wraps PrefsPlainResetContent.
        resetContent = (Function3) ComposableLambdaKt.composableLambdaInstance(-992383632, false, PrefsResetContent.INSTANCE);
        // The footer cancel and save labels use their own objects and keys, so they are separate
        // lambdas from cancelContent and saveContent.
        footerCancelContent = (Function3) ComposableLambdaKt.composableLambdaInstance(-1566191434, false, PrefsFooterCancelContent.INSTANCE);
        footerSaveContent = (Function3) ComposableLambdaKt.composableLambdaInstance(-156473875, false, PrefsFooterSaveContent.INSTANCE);
        exampleAddressContent = (Function2) ComposableLambdaKt.composableLambdaInstance(-1302597403, false, PrefsExampleAddressContent.INSTANCE);
        examplePortContent = (Function2) ComposableLambdaKt.composableLambdaInstance(-978358898, false, PrefsExamplePortContent.INSTANCE);
        registerContent = (Function3) ComposableLambdaKt.composableLambdaInstance(255192424, false, PrefsRegisterContent.INSTANCE);
        disconnectContent = (Function3) ComposableLambdaKt.composableLambdaInstance(607627180, false, PrefsDisconnectContent.INSTANCE);
    }

    /**
     * Each getter returns its field as it is, with no null check. A static call first initializes
     * the class, so the static block has run before any getter.
     */
    public static Function3 getPlainResetContent() {
        return plainResetContent;
    }

    public static Function3 getSaveContent() {
        return saveContent;
    }

    public static Function3 getRemoveContent() {
        return removeContent;
    }

    public static Function3 getCancelContent() {
        return cancelContent;
    }

    /**
     * Only this getter and those for exampleStudioContent, exampleAddressContent and examplePortContent return Function2.
     */
    public static Function2 getStudioNameContent() {
        return studioNameContent;
    }

    public static Function2 getExampleStudioContent() {
        return exampleStudioContent;
    }

    public static Function3 getResetContent() {
        return resetContent;
    }

    public static Function3 getFooterCancelContent() {
        return footerCancelContent;
    }

    public static Function3 getFooterSaveContent() {
        return footerSaveContent;
    }

    public static Function2 getExampleAddressContent() {
        return exampleAddressContent;
    }

    public static Function2 getExamplePortContent() {
        return examplePortContent;
    }

    public static Function3 getRegisterContent() {
        return registerContent;
    }

    public static Function3 getDisconnectContent() {
        return disconnectContent;
    }
}
