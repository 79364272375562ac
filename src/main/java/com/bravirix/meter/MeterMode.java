package com.bravirix.meter;

/**
 * Only Connected, Connecting, Disconnected and ErrorResult extend this class (Kotlin
 * cannot extend a Java sealed class, so it is left open).
 */
public abstract class MeterMode {

    private MeterMode() {}

    /**
     * The marker value is ignored. This constructor only opens the private one to the subclasses.
     */
    public MeterMode(byte marker) {
        this();
    }
}
