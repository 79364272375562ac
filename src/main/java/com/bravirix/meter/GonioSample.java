/*
 * Immutable pair of float coordinates with value-based equals, hashCode and toString.
 */
package com.bravirix.meter;

public final class GonioSample {
    private final float x;
    private final float y;

    public GonioSample(float x, float y) {

        this.x = x;
        this.y = y;
    }

    public final float getX() {
        return x;
    }

    public final float getY() {
        return y;
    }

    public final String toString() {

        return "GonioSample(x=" + x + ", y=" + y + ')';
    }

    public final int hashCode() {
        int result = Float.hashCode(x);
        result = 31 * result + Float.hashCode(y);
        return result;
    }

    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof GonioSample)) return false;

        // Float.compare treats NaN as equal to NaN and keeps 0.0f distinct from -0.0f, unlike ==.
        // This keeps equals consistent with Float.hashCode.
        if (Float.compare(x, ((GonioSample) other).x) != 0) return false;
        if (Float.compare(y, ((GonioSample) other).y) != 0) return false;
        return true;
    }
}
