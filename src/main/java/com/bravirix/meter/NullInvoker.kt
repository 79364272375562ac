/*
 * A single shared function object that ignores its argument and always returns null.
 */
package com.bravirix.meter

object NullInvoker : (Any?) -> Any?
{
    override fun invoke(arg: Any?): Any? = null
}
