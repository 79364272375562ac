/*
 * An immutable record of three time stamps, three loudness values keyed ebu, atsc and mom, and a
 * gapBefore flag, with equality and hashing over all seven fields.
 */
package com.bravirix.meter;

public final class RenderedSample {
    /**
     * Each value has its own time field, so the three readings need not share one time stamp.
     */
    private final double timeSec;
    private final double atscTimeSec;
    private final double momTimeSec;
    private final double ebuLufs;
    private final double atscLufs;
    private final double momLufs;
    /**
     * gapBefore takes part in equality and hashing, so two samples with the same times and levels
     * still differ if only this flag differs.
     */
    private final boolean gapBefore;

    public RenderedSample(double timeSec, double atscTimeSec, double momTimeSec, double ebuLufs, double atscLufs, double momLufs, boolean gapBefore) {
        this.timeSec = timeSec;
        this.atscTimeSec = atscTimeSec;
        this.momTimeSec = momTimeSec;
        this.ebuLufs = ebuLufs;
        this.atscLufs = atscLufs;
        this.momLufs = momLufs;
        this.gapBefore = gapBefore;
    }

    public final double getTimeSec() {
        return timeSec;
    }

    public final double getAtscTimeSec() {
        return atscTimeSec;
    }

    public final double getMomTimeSec() {
        return momTimeSec;
    }

    public final double getEbuLufs() {
        return ebuLufs;
    }

    public final double getAtscLufs() {
        return atscLufs;
    }

    public final double getMomLufs() {
        return momLufs;
    }

    public final boolean getGapBefore() {
        return gapBefore;
    }

    @Override
    public String toString() {
        // The text labels spell the values ebuLUFS, atscLUFS and momLUFS, which are not the Java
        // field names.
        return "RenderedSample(timeSec=" + timeSec + ", atscTimeSec=" + atscTimeSec + ", momTimeSec=" + momTimeSec + ", ebuLUFS=" + ebuLufs + ", atscLUFS=" + atscLufs + ", momLUFS=" + momLufs + ", gapBefore=" + gapBefore + ")";
    }

    @Override
    public int hashCode() {
        // Folds the seven field hashes in declaration order with multiplier 31; int overflow
        // simply wraps.
        return (((((Double.hashCode(this.timeSec) * 31 + Double.hashCode(this.atscTimeSec)) * 31 + Double.hashCode(this.momTimeSec)) * 31 + Double.hashCode(this.ebuLufs)) * 31 + Double.hashCode(this.atscLufs)) * 31 + Double.hashCode(this.momLufs)) * 31 + Boolean.hashCode(this.gapBefore);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof RenderedSample)) return false;
        // Double.compare counts NaN as equal to NaN, so samples holding NaN levels still equal
        // themselves and work as map keys.
        if (Double.compare(this.timeSec, ((RenderedSample)other).timeSec) != 0) return false;
        if (Double.compare(this.atscTimeSec, ((RenderedSample)other).atscTimeSec) != 0) return false;
        if (Double.compare(this.momTimeSec, ((RenderedSample)other).momTimeSec) != 0) return false;
        if (Double.compare(this.ebuLufs, ((RenderedSample)other).ebuLufs) != 0) return false;
        if (Double.compare(this.atscLufs, ((RenderedSample)other).atscLufs) != 0) return false;
        if (Double.compare(this.momLufs, ((RenderedSample)other).momLufs) != 0) return false;
        if (this.gapBefore != ((RenderedSample)other).gapBefore) return false;
        return true;
    }
}
