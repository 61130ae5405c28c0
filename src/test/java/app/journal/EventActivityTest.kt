/*
 * Robolectric tests for the event details screen. Each test records a check through the app
 * journal and opens the screen on an event id and network key. It then checks the title,
 * connection text, summary line, tier and category rows, probe grid, probe dialog and share text.
 * Loading is asynchronous, so open waits until the screen either finishes or fills its summary
 * line. Other tests reload the screen with different events and open unknown or check-less events.
 */
package app.journal

import android.content.Intent
import android.view.ViewGroup
import app.model.CheckStats
import app.model.ConnectionSnapshot
import app.model.LinkSnapshot
import app.model.NetMode
import app.model.NetworkEvent
import app.model.TransportType
import model.ProbeOutcome
import model.ProbePhases
import model.ProbeResult
import model.ProbeTarget
import name.dortalio.netmode.NetModeApp
import name.dortalio.netmode.app.R
import name.dortalio.netmode.ui.EventActivity
import name.dortalio.netmode.waitFor
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class EventActivityTest {
    private val app = RuntimeEnvironment.getApplication() as NetModeApp

    private fun open(id: Long, key: String) = Robolectric.buildActivity(
        EventActivity::class.java,
        Intent(app, EventActivity::class.java).putExtra(EventActivity.EXTRA_EVENT_ID, id).putExtra(EventActivity.EXTRA_NETWORK_KEY, key)
    ).setup().get().also { activity -> waitFor { activity.isFinishing || activity.binding.checkLine.text.isNotEmpty() } }

    /**
     * Status 200 is set only for REACHABLE; the other fields are the same for every probe.
     */
    private fun result(title: String, outcome: ProbeOutcome) = ProbeResult(
        ProbeTarget(title, "https://$title.test/", "foreign", "search"), outcome, 200.takeIf { outcome == ProbeOutcome.REACHABLE },
        "TLSv1.3", ProbePhases(5, 10, null), 42, null
    )

    private fun recordCheck(): List<NetworkEvent> {
        val link = LinkSnapshot("wlan0", listOf("192.0.2.5"), listOf("192.0.2.1"), null, 1500, true, false, false, null, null)
        val results = listOf(result("A", ProbeOutcome.REACHABLE), result("B", ProbeOutcome.DNS_BLOCKED), result("C", ProbeOutcome.TIMEOUT))
        // Records three probes, one reachable, one DNS-blocked and one timed out, as a FILTERED
        // check carrying the value 1234 that the check line later shows.
        app.journal.recordCheck(1_000, CheckStats(ConnectionSnapshot(TransportType.WIFI, null, null, null, null, link), NetMode.FILTERED, 1_234, CheckStats.tiersOf(results), results))
        // The tests find both a CHECK and a TRANSPORT event among these two most recent entries.
        return app.journal.recent(2)
    }

    @Test
    fun showsTheCheckItsGridAProbeDialogAndShares() {
        val check = recordCheck().first { it.kind == NetworkEvent.Kind.CHECK }
        val activity = open(check.id, check.networkKey)
        val b = activity.binding
        assertEquals("Filtered", b.eventTitle.text.toString())
        assertTrue(b.connectionText.text.contains("Interface: wlan0"))
        // The 1 and 3 line up with the single REACHABLE probe among the three recorded.
        assertEquals(activity.getString(R.string.event_check_line, "Filtered", 1_234, 1, 3), b.checkLine.text.toString())
        assertEquals(1, b.tierRows.childCount)
        assertEquals(1, b.categoryRows.childCount)
        // The grid has two children and the second holds two views; clicking the first view of the
        // first child opens a dialog for the reachable probe.
        assertEquals(2, b.probeGrid.childCount)
        assertEquals(2, (b.probeGrid.getChildAt(1) as ViewGroup).childCount)

        (b.probeGrid.getChildAt(0) as ViewGroup).getChildAt(0).performClick()
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.contains("Outcome: Reachable"))

        b.toolbar.menu.performIdentifierAction(R.id.share, 0)
        // The share action starts a chooser, and the text sits in the send intent that the chooser
        // wraps.
        val chooser = shadowOf(activity).nextStartedActivity
        val text = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)?.getStringExtra(Intent.EXTRA_TEXT).orEmpty()
        assertTrue(text, text.contains("B: DNS_BLOCKED"))
    }

    @Test
    fun reloadsKeepOneShareActionAndRebuildTheGridAfterALoadWithoutCheck() {
        val events = recordCheck()
        val check = events.first { it.kind == NetworkEvent.Kind.CHECK }
        val activity = open(check.id, check.networkKey)
        runBlocking {
            EventDetailsLoader(activity, check.id, check.networkKey).load()
            // The middle load uses a transport event and another key, so it finds no check; the
            // third load must still leave a single share item and rebuild the grid's two children.
            EventDetailsLoader(activity, events.first { it.kind == NetworkEvent.Kind.TRANSPORT }.id, "other network").load()
            EventDetailsLoader(activity, check.id, check.networkKey).load()
        }
        assertEquals(1, activity.binding.toolbar.menu.size())
        assertEquals(2, activity.binding.probeGrid.childCount)
    }

    @Test
    fun unknownEventClosesAndAnEventWithoutCheckSaysSo() {
        // 404 was never recorded here, so the screen finishes.
        assertTrue(open(404, "NONE").isFinishing)
        val transport = recordCheck().first { it.kind == NetworkEvent.Kind.TRANSPORT }
        val activity = open(transport.id, "other network")
        // A transport event is titled by its transport, and the summary line says that no check is
        // attached.
        assertEquals(activity.getString(R.string.stats_event_transport, "Wi-Fi"), activity.binding.eventTitle.text.toString())
        assertEquals(activity.getString(R.string.journal_no_check), activity.binding.checkLine.text.toString())
    }
}
