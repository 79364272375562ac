package com.bravirix.meter

import kotlinx.coroutines.CoroutineScope

class SelectFirstPairCoroutine(private val source: AppSettings) {
    // Selects the first configured stereo pair, or pair 0 when none is configured.
    suspend operator fun invoke(scope: CoroutineScope) {
        // Reads the current settings rather than the source passed in; the first element of the
        // first pair is converted with toInt.
        MeterUdpClient.getInstance().setGoniometerPair(
            AppSettings.getInstance().stereoPairs().firstOrNull()?.first?.toInt() ?: 0
        )
    }
}
