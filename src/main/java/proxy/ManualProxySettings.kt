/*
 * Holds a manual proxy and rejects impossible ones at construction.
 */
package proxy

import probe.ProxyType

/** A proxy the user entered; an empty host or a port outside 1..65535 throws IllegalArgumentException. */
data class ManualProxySettings(
    val type: ProxyType,
    val host: String,
    val port: Int,
    val user: String?,
    val password: String?
) {
    init {
        // A host of only spaces passes; port 0, as from a missing stored port, throws.
        require(host.isNotEmpty() && port in 1..65_535)
    }
}
