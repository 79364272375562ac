package com.bravirix.meter;

/**
 * Only the listed subclasses may extend this class.
 */
public abstract sealed class MeterMode permits
        MeterModeFirst, MeterModeSecond, MeterModeThird, ErrorResult {

    private MeterMode() {}

    /**
     * The marker value is ignored. This constructor only opens the private one to the subclasses.
     */
    public MeterMode(byte marker) {
        this();
    }
}
