package com.bravirix.meter

import androidx.compose.runtime.Composable
import b.c.a.e
import b.c.b.c.RowScope
import b.c.d.Text
import b.c.f.r.b.FontWeight

object PrefsViewLambda13 {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        // Same font size and weight as the "Register with Meter" label, so both buttons match.
        Text("Disconnect", fontSize = e.n(13), fontWeight = FontWeight.d())
    }
}
