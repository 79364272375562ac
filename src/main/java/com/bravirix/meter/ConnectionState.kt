package com.bravirix.meter

/** State of the UDP client's connection. */
enum class ConnectionState {
    /**
     * Declaration order sets the ordinals; reordering changes any value stored by ordinal.
     */
    IDLE,
    LISTENING_MULTICAST,
    LISTENING_UNICAST,
    HANDSHAKE,
    RECEIVING,
    ERROR
}
