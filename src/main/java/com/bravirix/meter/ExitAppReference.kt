/*
 * Close-request callback that ends the whole Compose application through the scope it was given.
 */
package com.bravirix.meter

import androidx.compose.ui.window.ApplicationScope

/** Exits the application when invoked. */
internal class ExitAppReference(
    private val applicationScope: ApplicationScope,
) : () -> Unit {
    override fun invoke() {
        applicationScope.exitApplication()
    }
}
