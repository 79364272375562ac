/*
 * Turns a stored integer back into a StreamMode by scanning the entries in declaration order.
 */
package com.bravirix.meter;

import java.util.Iterator;

/**
 * Looks up a StreamMode by its value, falling back to FILL.
 */
public final class GaugeStyleLookup {

    private GaugeStyleLookup() {}

    public static StreamMode findByValue(int value) {
        Object result = null;
        for (Iterator iterator = ((Iterable) StreamMode.getEntries()).iterator(); iterator.hasNext(); ) {
            Object element = iterator.next();
            StreamMode style = (StreamMode) element;
            if (style.getValue() == value) {
                result = element;
                // If two entries share a value, the first in declaration order wins.
                break;
            }
        }
        StreamMode found = (StreamMode) result;
        // A value that matches no entry returns the default constant, so callers never receive
        // null.
        return found != null ? found : StreamMode.FILL;
    }
}
