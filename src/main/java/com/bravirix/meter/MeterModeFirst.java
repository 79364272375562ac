package com.bravirix.meter;

/**
 * This is a stateless singleton. Compare modes with INSTANCE or instanceof.
 */
public final class MeterModeFirst extends MeterMode {

    public static final MeterModeFirst INSTANCE = new MeterModeFirst();

    private MeterModeFirst() {
        super((byte) 0);
    }
}
