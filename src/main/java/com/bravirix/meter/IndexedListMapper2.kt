/*
 * Turns an index into the mapped list item at that position.
 */
package com.bravirix.meter

class IndexedListMapper2(
    private val mapper: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = mapper(items[index])
}
