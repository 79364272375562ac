package com.bravirix.meter

import androidx.compose.runtime.Composer
import androidx.compose.ui.unit.sp
import kotlin.jvm.functions.Function2

internal class AtmosMonoGroupContent(
    private val level: Float,
    private val settings: AppSettings
) : Function2<Composer, Int, Unit> {

    override fun invoke(composer: Composer, changed: Int) {
        // Text size is five below the configured size, but never under 7
        val fontSize = b.c.a.e.c(maxOf(settings.getTextSize() - 5.0, 7.0)).sp
        // The text size is worked out again on every call, so changes to the setting show on the
        // next recomposition.
        renderPhaseProxy(level, fontSize, composer, 0)
    }
}
