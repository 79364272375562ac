package com.bravirix.meter;

/**
 * This is a stateless singleton. Compare statuses with INSTANCE or instanceof.
 */
public final class Connected extends MeterMode {

    public static final Connected INSTANCE = new Connected();

    private Connected() {
        // Passes 0 as the MeterMode byte, as the other status singletons do.
        super((byte) 0);
    }
}
