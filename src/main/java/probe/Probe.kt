/*
 * Shared types for proxy probes: what went wrong, which kind of proxy was used, and where the
 * sockets come from.
 */
package probe

import javax.net.SocketFactory

enum class ProbeError { DNS, CONNECT, AUTH, PROXY, TLS, HTTP, TIMEOUT, UNKNOWN }

/**
 * SOCKS5_REMOTE_DNS hands the target's name to the proxy to resolve.
 */
enum class ProxyType { HTTP, SOCKS5_REMOTE_DNS }

/** One probe through a proxy: the error when it failed, the HTTP code when one came back (else 0). */
data class ProbeResult(val error: ProbeError?, val code: Int, val elapsedMs: Long)

/** Where the probe's sockets come from, so that a whole check stays on one network. */
class ProbeSource(val factory: SocketFactory)
