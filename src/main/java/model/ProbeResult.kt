package model

import java.io.Serializable

/** One baseline target: its tier decides the mode, its category the coverage rows. */
data class ProbeTarget(val title: String, val address: String, val tier: String, val category: String) : Serializable

data class ProbePhases(val dnsMs: Long?, val connectMs: Long?, val tlsMs: Long?) : Serializable

/** One direct probe of a target, each phase timed; totalMillis is the one measured time. */
data class ProbeResult(
    val target: ProbeTarget,
    val outcome: ProbeOutcome,
    val httpStatus: Int?,
    val tls: String?,
    val phases: ProbePhases?,
    val totalMillis: Long,
    val detail: String?
) : Serializable

enum class ProbeOutcome { REACHABLE, TLS_UNTRUSTED, DNS_BLOCKED, CONNECT_REFUSED, TLS_RESET, TIMEOUT, UNEXPECTED_RESPONSE, ERROR }
