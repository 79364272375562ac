package com.bravirix.meter

import b.c.f.v.b_2

/** Exits the application when invoked. */
internal class ExitAppReference(
    private val applicationScope: b_2,
) : () -> Unit {
    override fun invoke() {
        // Exits through the application scope handed to MainContentLambda.
        applicationScope.a()
    }
}
