package com.bravirix.meter;

/**
 * This is a stateless singleton. Compare statuses with INSTANCE or instanceof.
 */
public final class Connecting extends MeterMode {

    public static final Connecting INSTANCE = new Connecting();

    /**
     * The private constructor keeps INSTANCE the only object, so comparing by identity works.
     */
    private Connecting() {
        super((byte) 0);
    }
}
