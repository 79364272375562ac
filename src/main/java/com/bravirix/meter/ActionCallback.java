package com.bravirix.meter;

import androidx.compose.runtime.MutableState;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * This binds one InputMode and one state at construction, and every invocation applies that same
 * pair.
 */
final class ActionCallback implements Function0 {

    private InputMode inputMode;

    private MutableState state;

    ActionCallback(InputMode inputMode, MutableState state) {

        this.inputMode = inputMode;
        this.state = state;
    }

    /**
     * It returns Unit.INSTANCE because Function0 requires a result.
     */
    public final Object invoke() {
        HelpWindowContentKt.setHelpPage(state, inputMode);
        return Unit.INSTANCE;
    }
}
