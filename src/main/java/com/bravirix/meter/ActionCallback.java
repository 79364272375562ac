package com.bravirix.meter;

import androidx.compose.runtime.MutableState;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * This binds one HelpTopic and one state at construction, and every invocation applies that same
 * pair.
 */
final class ActionCallback implements Function0 {

    private HelpTopic topic;

    private MutableState state;

    ActionCallback(HelpTopic topic, MutableState state) {

        this.topic = topic;
        this.state = state;
    }

    /**
     * It returns Unit.INSTANCE because Function0 requires a result.
     */
    public final Object invoke() {
        HelpWindowContentKt.setHelpPage(state, topic);
        return Unit.INSTANCE;
    }
}
