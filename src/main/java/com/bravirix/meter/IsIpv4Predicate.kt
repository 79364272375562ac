/*
 * Is true only for Inet4Address instances, so null and IPv6 give false; IPV4 is one shared
 * instance.
 */
package com.bravirix.meter

import java.net.Inet4Address

/**
 * Predicate matching IPv4 addresses.
 */
class IsIpv4Predicate : Function1<Any?, Boolean> {
    override operator fun invoke(it: Any?): Boolean = it is Inet4Address
    companion object {
        val IPV4: IsIpv4Predicate = IsIpv4Predicate()
    }
}
