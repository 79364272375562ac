/*
 * Suspending action that passes the stored index to setGoniometerPair on
 * MeterUdpClient.getInstance().
 */
package com.bravirix.meter

import kotlinx.coroutines.CoroutineScope

class SelectIndexCoroutine(private val index: Int) {
    suspend operator fun invoke(scope: CoroutineScope) {
        MeterUdpClient.getInstance().setGoniometerPair(index)
    }
}
