/*
 * An empty holder type whose byte constructor ignores its argument and delegates to the private
 * one.
 */
package com.bravirix.meter;

public final class HostOffsetsCompanion {
    private HostOffsetsCompanion() {
    }

    public HostOffsetsCompanion(byte marker) {
        this();
    }
}
