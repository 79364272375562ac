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
        ColorThreshold target = (ColorThreshold) o2;
        return ComparisonsKt.compareValues(
                Double.valueOf(target.getThresholdDb()),
                Double.valueOf(((ColorThreshold) o1).getThresholdDb())
        );
    }
}
