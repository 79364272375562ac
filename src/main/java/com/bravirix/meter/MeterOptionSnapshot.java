/*
 * An immutable pair of peak-hold flags with value equality, so two snapshots taken with the same
 * settings compare equal and hash alike, which lets callers tell whether either flag changed
 * between reads.
 */
package com.bravirix.meter;

public final class MeterOptionSnapshot {
    private final boolean showPeakHold;
    private final boolean infinitePeakHold;

    public MeterOptionSnapshot(boolean showPeakHold, boolean infinitePeakHold) {
        this.showPeakHold = showPeakHold;
        this.infinitePeakHold = infinitePeakHold;
    }

    public final boolean getShowPeakHold() {
        return showPeakHold;
    }

    public final boolean getInfinitePeakHold() {
        return infinitePeakHold;
    }

    @Override
    public String toString() {
        return "MeterOptionSnapshot(showPeakHold=" + showPeakHold + ", infinitePeakHold=" + infinitePeakHold + ")";
    }

    @Override
    public int hashCode() {
        // Multiplies the first Boolean hash by 31, so (true, false) and (false, true) get
        // different hashes.
        return Boolean.hashCode(showPeakHold) * 31 + Boolean.hashCode(infinitePeakHold);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof MeterOptionSnapshot)) return false;
        if (showPeakHold != ((MeterOptionSnapshot)other).showPeakHold) return false;
        if (infinitePeakHold != ((MeterOptionSnapshot)other).infinitePeakHold) return false;
        return true;
    }
}
