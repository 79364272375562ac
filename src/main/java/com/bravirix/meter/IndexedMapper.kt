package com.bravirix.meter

// Wraps an index into an item list, returning f(item) for that index
class IndexedMapper<in T,out R>(
    private val f: (T) -> R,
    private val items: List<T>
) : (Any?) -> Any? {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(p: Any?): Any? = f(items[(p as Number).toInt()] as T)
}
