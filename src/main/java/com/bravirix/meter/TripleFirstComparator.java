/*
 * Orders Triples by their first element alone using compareValues, which sorts a null first
 * element before any other; the second and third elements are ignored.
 */
package com.bravirix.meter;

import java.util.Comparator;

import kotlin.Triple;
import kotlin.comparisons.ComparisonsKt;

public final class TripleFirstComparator implements Comparator {
    @Override
    public int compare(Object left, Object right) {
        return ComparisonsKt.compareValues((Comparable)((Triple)left).getFirst(), (Comparable)((Triple)right).getFirst());
    }
}
