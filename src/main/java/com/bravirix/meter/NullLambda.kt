/*
 * Shared function object that ignores its argument and always returns null.
 */
package com.bravirix.meter

object NullLambda : (Any?) -> Any? {
    override fun invoke(arg: Any?): Any? = null
}
