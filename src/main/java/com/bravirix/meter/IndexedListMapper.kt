package com.bravirix.meter

import kotlin.jvm.internal.Lambda

/**
 * Holds a reference to the items list, so later changes to that list show up at lookup time.
 */
public class IndexedListMapper : Lambda<Any?>, Function1<Any?, Any?> {
    private val mapper: Function1<Any?, Any?>

    private val items: List<Any?>

    public constructor(mapper: Function1<Any?, Any?>, items: List<Any?>) : super(1) {
        this.mapper = mapper
        this.items = items
    }

    // Maps a list index to the mapper's result for the item at that index
    public final override fun invoke(index: Any?): Any? {
        // The index must be a Number within 0 until items.size. Anything else throws a
        // ClassCastException or IndexOutOfBoundsException.
        val position = (index as Number).toInt()
        return mapper.invoke(items.get(position))
    }
}
