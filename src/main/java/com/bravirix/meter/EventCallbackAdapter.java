/*
 * Binds a callback to one meter event as a no-argument function, so both can be handed to code
 * that runs a Function0 later.
 */
package com.bravirix.meter;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

final class EventCallbackAdapter implements Function0 {
    private Function1 callback;
    private MeterEvent event;

    EventCallbackAdapter(Function1 callback, MeterEvent event) {
        super();
        this.callback = callback;
        this.event = event;
    }

    @Override
    public Object invoke() {
        this.callback.invoke(this.event);
        return Unit.INSTANCE;
    }
}
