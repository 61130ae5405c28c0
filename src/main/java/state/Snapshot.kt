package state

import app.model.NetMode
import app.model.TransportType

/** The app's current answer: the mode, when it was checked and when it last changed. */
data class Snapshot(
    val mode: NetMode,
    val checkedAt: Long,
    val changedAt: Long,
    val isChecking: Boolean,
    val summary: Summary?
) {
    /** The transport the last check ran over. */
    data class Summary(val detail: TransportType)
}
