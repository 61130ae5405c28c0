package app.model

/** One journal entry: a finished check (value is the mode), a transport change or a SIM change. */
data class NetworkEvent(
    val id: Long,
    val timestamp: Long,
    val kind: Kind,
    val value: String,
    val label: String?,
    val connection: ConnectionSnapshot?,
    val networkKey: String
) {
    enum class Kind { CHECK, TRANSPORT, SIM }
}
