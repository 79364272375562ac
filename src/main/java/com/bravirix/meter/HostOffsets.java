/*
 * An immutable value holding four double offsets, with value equality and a shared DEFAULT
 * instance built in the static initializer. Callers read the offsets through getters.
 * getMomentaryOffset has no field of its own and returns shortTerm.
 */
package com.bravirix.meter;

public final class HostOffsets {
    public static final HostOffsetsCompanion Companion;
    private final double anchorSec;
    private final double shortTerm;
    private final double pseudoMed;
    private final double pseudoSlow;
    public static final HostOffsets DEFAULT;

    public HostOffsets(double anchorSec, double shortTerm, double pseudoMed, double pseudoSlow) {
        this.anchorSec = anchorSec;
        this.shortTerm = shortTerm;
        this.pseudoMed = pseudoMed;
        this.pseudoSlow = pseudoSlow;
    }

    public final double getAnchorSec() {
        return anchorSec;
    }

    public final double getShortTerm() {
        return shortTerm;
    }

    public final double getPseudoMed() {
        return pseudoMed;
    }

    public final double getPseudoSlow() {
        return pseudoSlow;
    }

    /**
     * There is no separate momentary field, so this returns the same value as getShortTerm, and
     * any change to shortTerm changes both.
     */
    public final double getMomentaryOffset() {
        return shortTerm;
    }

    @Override
    public String toString() {
        return "HostOffsets(anchorSec=" + anchorSec + ", shortTerm=" + shortTerm + ", pseudoMed=" + pseudoMed + ", pseudoSlow=" + pseudoSlow + ")";
    }

    @Override
    public int hashCode() {
        // Folds the four Double hashes in field order with multiplier 31, using the same fields as
        // equals so equal objects hash alike.
        return ((Double.hashCode(this.anchorSec) * 31 + Double.hashCode(this.shortTerm)) * 31 + Double.hashCode(this.pseudoMed)) * 31 + Double.hashCode(this.pseudoSlow);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof HostOffsets)) return false;
        // Unlike ==, Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0,
        // which keeps equals in line with Double.hashCode.
        if (Double.compare(this.anchorSec, ((HostOffsets)other).anchorSec) != 0) return false;
        if (Double.compare(this.shortTerm, ((HostOffsets)other).shortTerm) != 0) return false;
        if (Double.compare(this.pseudoMed, ((HostOffsets)other).pseudoMed) != 0) return false;
        if (Double.compare(this.pseudoSlow, ((HostOffsets)other).pseudoSlow) != 0) return false;
        return true;
    }

    public static final HostOffsets getDefault() {
        return DEFAULT;
    }

    static {
        Companion = new HostOffsetsCompanion((byte)0);
        DEFAULT = new HostOffsets(-2.0, 0.0, -1.0, -1.5);
    }
}
