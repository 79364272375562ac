package com.bravirix.meter;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

/**
 * Compares two ColorThreshold instances by their thresholdDb in descending order.
 */
public final class LevelComparator implements Comparator {

    @Override
    public int compare(Object o1, Object o2) {
        // The arguments are swapped, so the order is descending: higher thresholdDb values sort
        // first.
        return ComparisonsKt.compareValues(
                Double.valueOf(((ColorThreshold) o2).getThresholdDb()),
                Double.valueOf(((ColorThreshold) o1).getThresholdDb())
        );
    }
}
