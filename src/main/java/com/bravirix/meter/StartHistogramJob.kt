/*
 * Asks the shared MeterUdpClient instance for a history burst each time it is called.
 */
package com.bravirix.meter

import kotlinx.coroutines.CoroutineScope

suspend fun CoroutineScope.startHistogramJob() {
    MeterUdpClient.getInstance().requestHistoryBurst()
}
