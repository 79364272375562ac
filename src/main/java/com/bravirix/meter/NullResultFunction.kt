/*
 * One-argument function that ignores its input and returns null; its shared INSTANCE supplies the
 * preset list's null content types.
 */
package com.bravirix.meter

import kotlin.Function1
import kotlin.jvm.internal.Lambda

public class NullResultFunction : Lambda<Any?>, Function1<Any?, Any?> {
    public constructor() : super(1)

    public final override fun invoke(item: Any?): Any? {
        return null
    }

    public companion object {
        @JvmField
        public val INSTANCE: NullResultFunction = NullResultFunction()
    }
}
