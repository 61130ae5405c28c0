package app.journal

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.MenuItem
import app.coverage.CategoryRow
import app.model.CheckStats
import app.model.NetworkEvent
import labels.ModeLabels
import name.dortalio.netmode.NetModeApp
import name.dortalio.netmode.app.R

/** The event, the check it shows and that check's coverage by category, read from the journal. */
fun loadEventData(context: Context, eventId: Long, networkKey: String): Triple<NetworkEvent?, CheckStats?, List<CategoryRow>> {
    val journal = NetModeApp.from(context).journal
    val event = journal.event(eventId)
    val stats = event?.let { journal.statsFor(it, networkKey) }
    return Triple(event, stats, stats?.let { CategoryRow.of(it.results) }.orEmpty())
}

/** Keys the probe grid's content, so that a load with the same results leaves the grid as it is. */
data class ProbeGridKey(val results: List<model.ProbeResult>, val columns: Int, val emptyText: String)

/** The share menu: sends the check as text through a chooser. */
fun shareEventCheck(activity: Activity, stats: CheckStats, categories: List<CategoryRow>, item: MenuItem): Boolean {
    if (item.itemId != R.id.share) return false
    val text = buildString {
        appendLine(activity.getString(ModeLabels.labelRes(stats.mode)))
        stats.tiers.forEach { appendLine("${it.name}: ${activity.getString(R.string.label_tier_score, it.score, it.maxScore)}") }
        categories.forEach { appendLine("${it.name}: ${it.working}/${it.total}") }
        stats.results.forEach { appendLine("${it.target.title}: ${it.outcome} ${it.totalMillis} ms") }
    }
    val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
    activity.startActivity(Intent.createChooser(send, activity.getString(R.string.share)))
    return true
}
