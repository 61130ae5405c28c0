package app.journal

import app.model.NetworkEvent
import java.util.Date
import name.dortalio.netmode.NetModeApp

/** The report's files as plain text: the snapshot, the journal with each check, the last diagnostics. */
fun collectReportEntries(app: NetModeApp): List<Pair<String, ByteArray>> {
    val journal = app.journal.recent(1_000).joinToString("\n") { event ->
        val stats = if (event.kind == NetworkEvent.Kind.CHECK) app.journal.statsFor(event, event.networkKey) else null
        listOfNotNull(Date(event.timestamp).toString(), event.toString(), stats?.toString()).joinToString("\n  ")
    }
    return listOf(
        "snapshot.txt" to app.snapshot.value.toString().toByteArray(),
        "journal.txt" to journal.toByteArray(),
        "diagnostics.txt" to app.checksState.value.uiState.value.toString().toByteArray()
    )
}
