package com.bravirix.meter;

/**
 * This is a stateless singleton. Compare statuses with INSTANCE or instanceof.
 */
public final class Disconnected extends MeterMode {

    public static final Disconnected INSTANCE = new Disconnected();

    private Disconnected() {
        // Like Connected and Connecting, this passes 0 to MeterMode and carries no state.
        super((byte) 0);
    }
}
