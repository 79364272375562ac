/*
 * A value record of one time stamp, raw ebu and atsc St readings, a momentary level and a
 * gapBefore flag, compared and hashed over all five fields.
 */
package com.bravirix.meter;

public final class Sample {
    /**
     * The fields are not final, yet nothing in the class assigns them after the constructor.
     */
    private double timeSec;
    private double rawEbuSt;
    private double rawAtscSt;
    private double momLufs;
    private boolean gapBefore;

    public Sample(double timeSec, double rawEbuSt, double rawAtscSt, double momLufs, boolean gapBefore) {
        this.timeSec = timeSec;
        this.rawEbuSt = rawEbuSt;
        this.rawAtscSt = rawAtscSt;
        this.momLufs = momLufs;
        this.gapBefore = gapBefore;
    }

    public final double getTimeSec() {
        return timeSec;
    }

    public final double getRawEbuSt() {
        return rawEbuSt;
    }

    public final double getRawAtscSt() {
        return rawAtscSt;
    }

    public final double getMomLufs() {
        return momLufs;
    }

    public final boolean getGapBefore() {
        return gapBefore;
    }

    @Override
    public String toString() {
        // The text labels use the capitals ST and LUFS, which differ from the field names.
        return "Sample(timeSec=" + timeSec + ", rawEbuST=" + rawEbuSt + ", rawAtscST=" + rawAtscSt + ", momLUFS=" + momLufs + ", gapBefore=" + gapBefore + ")";
    }

    @Override
    public int hashCode() {
        // Folds the five field hashes in declaration order with multiplier 31; overflow wraps.
        return (((Double.hashCode(this.timeSec) * 31 + Double.hashCode(this.rawEbuSt)) * 31 + Double.hashCode(this.rawAtscSt)) * 31 + Double.hashCode(this.momLufs)) * 31 + Boolean.hashCode(this.gapBefore);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof Sample)) return false;
        // Double.compare makes NaN equal to NaN and 0.0 unequal to -0.0, matching Double.hashCode
        // so equal samples hash alike.
        if (Double.compare(this.timeSec, ((Sample)other).timeSec) != 0) return false;
        if (Double.compare(this.rawEbuSt, ((Sample)other).rawEbuSt) != 0) return false;
        if (Double.compare(this.rawAtscSt, ((Sample)other).rawAtscSt) != 0) return false;
        if (Double.compare(this.momLufs, ((Sample)other).momLufs) != 0) return false;
        if (this.gapBefore != ((Sample)other).gapBefore) return false;
        return true;
    }
}
