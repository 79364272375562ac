package com.bravirix.meter

import androidx.compose.runtime.Composable
import b.c.b.c.RowScope
import b.c.d.Text

object PrefsViewLambda1 {
    /**
     * rowScope is never used; the lambda only renders the "Reset" label.
     */
    @Composable
    operator fun invoke(rowScope: RowScope) {
        Text("Reset")
    }
}
