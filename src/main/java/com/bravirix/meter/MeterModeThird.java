package com.bravirix.meter;

/**
 * This is a stateless singleton. Compare modes with INSTANCE or instanceof.
 */
public final class MeterModeThird extends MeterMode {

    public static final MeterModeThird INSTANCE = new MeterModeThird();

    private MeterModeThird() {
        super((byte) 0);
    }
}
