package com.bravirix.meter

/**
 * Mutable fields let a later announcement update the same entry in place.
 */
data class DiscoveredServer(
    val ip: String,
    val announcePort: Int,
    var device: String,
    var lastSeen: Long = System.currentTimeMillis(),
    var shmemAvailable: Boolean,
) {
    val address: String get() = "$ip:$announcePort"

    // Remote servers without shared memory also show their IP.
    val displayName: String
        get() = if (ip != "127.0.0.1" && !shmemAvailable) "$device  $ip" else device
}
