package r2

/** How long, in milliseconds, a diagnostics run waits before it starts. */
data class ProbeRef(val value: Long)
