/*
 * Drives the start screen from the application's snapshot flow. Every snapshot rewrites the mode
 * and last-check lines, then reloads the recent journal off the main thread before rebuilding its
 * rows. The buttons start a check, open the diagnostics or proxy screens, share the current
 * snapshot, or save a report and toast whether that worked. All coroutines run in lifecycleScope
 * and end when the activity is destroyed.
 */
package name.dortalio.netmode.ui

import android.content.Intent
import android.os.Bundle
import android.text.format.DateFormat
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.app.ComponentActivity
import androidx.lifecycle.lifecycleScope
import app.journal.StateReports
import app.model.NetMode
import app.model.NetworkEvent
import app.model.TransportType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import labels.ModeLabels
import name.dortalio.netmode.NetModeApp
import name.dortalio.netmode.app.R
import java.util.Date

/** The start screen: the current mode, the actions and the recent journal. */
class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        val app = NetModeApp.from(this)
        val modeText: TextView = requireViewById(R.id.modeText)
        val checkedText: TextView = requireViewById(R.id.checkedText)
        val events: LinearLayout = requireViewById(R.id.events)
        // The check is launched in lifecycleScope, so destroying the activity cancels it.
        requireViewById<Button>(R.id.checkNow).setOnClickListener { lifecycleScope.launch { app.checkNow() } }
        requireViewById<Button>(R.id.diagnostics).setOnClickListener { startActivity(Intent(this, ChecksActivity::class.java)) }
        requireViewById<Button>(R.id.proxyChecks).setOnClickListener { startActivity(Intent(this, ProxyChecksActivity::class.java)) }
        requireViewById<Button>(R.id.shareState).setOnClickListener {
            // Shares the snapshot value as it stands at the tap; no new check is run.
            lifecycleScope.launch { StateReports.shareState(this@MainActivity, app.snapshot.value) }
        }
        requireViewById<Button>(R.id.exportReport).setOnClickListener {
            lifecycleScope.launch {
                // saveReport's Boolean picks the toast: true shows the done message, false the
                // failed one.
                val saved = StateReports.saveReport(this@MainActivity, app)
                Toast.makeText(this@MainActivity, if (saved) R.string.main_export_done else R.string.main_export_failed, Toast.LENGTH_SHORT).show()
            }
        }
        lifecycleScope.launch {
            app.snapshot.collect { snapshot ->
                modeText.setText(ModeLabels.labelRes(if (snapshot.isChecking) NetMode.CHECKING else snapshot.mode))
                // A checkedAt of 0 or less counts as never checked.
                checkedText.text = if (snapshot.checkedAt > 0) getString(R.string.main_checked, time(snapshot.checkedAt))
                    else getString(R.string.label_never_checked)
                // The journal is read on Dispatchers.IO and the rows are built back on the main
                // thread; every snapshot, even one with an unchanged mode, reloads the 20 latest
                // events.
                showEvents(events, withContext(Dispatchers.IO) { app.journal.recent(20) })
            }
        }
    }

    /** One row per event; a tap opens it with its network key. */
    private fun showEvents(list: LinearLayout, recent: List<NetworkEvent>) {
        // Cleared first so each snapshot replaces the rows instead of appending to them.
        list.removeAllViews()
        for (event in recent) {
            val title = when (event.kind) {
                // A check event whose stored key names no mode is titled as UNKNOWN.
                NetworkEvent.Kind.CHECK -> getString(ModeLabels.labelRes(NetMode.fromKey(event.value) ?: NetMode.UNKNOWN))
                NetworkEvent.Kind.TRANSPORT -> getString(R.string.stats_event_transport, getString(ModeLabels.detailRes(TransportType.fromKey(event.value))))
                // A SIM event shows its label, or its raw value when it has none.
                NetworkEvent.Kind.SIM -> getString(R.string.stats_event_sim, event.label ?: event.value)
            }
            StateReports.addRow(list, title, time(event.timestamp), getColor(R.color.mode_neutral))
            // Takes the last child as the row just added and makes it open EventActivity for this
            // event.
            list.getChildAt(list.childCount - 1).setOnClickListener {
                startActivity(
                    Intent(this, EventActivity::class.java)
                        .putExtra(EventActivity.EXTRA_EVENT_ID, event.id)
                        .putExtra(EventActivity.EXTRA_NETWORK_KEY, event.networkKey)
                )
            }
        }
    }

    /**
     * Date, then time, each in the device's own date and time format settings.
     */
    private fun time(millis: Long) =
        "${DateFormat.getDateFormat(this).format(Date(millis))} ${DateFormat.getTimeFormat(this).format(Date(millis))}"
}
