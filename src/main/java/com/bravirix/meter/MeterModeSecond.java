package com.bravirix.meter;

/**
 * This is a stateless singleton. Compare modes with INSTANCE or instanceof.
 */
public final class MeterModeSecond extends MeterMode {

    public static final MeterModeSecond INSTANCE = new MeterModeSecond();

    private MeterModeSecond() {
        super((byte) 0);
    }
}
