/*
 * Shows one journal event, given its id and network key in the intent extras. onCreate binds the
 * views into EventBinding, lets the toolbar close the screen, and starts the loader in
 * lifecycleScope, so loading stops if the activity is destroyed.
 */
package name.dortalio.netmode.ui

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toolbar
import androidx.core.app.ComponentActivity
import androidx.lifecycle.lifecycleScope
import app.journal.EventDetailsLoader
import kotlinx.coroutines.launch
import name.dortalio.netmode.app.R

/** One journal event in detail; opened with the event's id and network key. */
class EventActivity : ComponentActivity() {
    lateinit var binding: EventBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_event)
        binding = EventBinding(window.decorView)
        binding.toolbar.setNavigationOnClickListener { finish() }
        // A missing id reads as -1 and a missing network key as an empty string; neither is
        // rejected here.
        val loader = EventDetailsLoader(this, intent.getLongExtra(EXTRA_EVENT_ID, -1), intent.getStringExtra(EXTRA_NETWORK_KEY).orEmpty())
        lifecycleScope.launch { loader.load() }
    }

    companion object {
        /**
         * Extra keys shared with MainActivity, which puts both when a journal row is tapped.
         */
        const val EXTRA_EVENT_ID = "event_id"
        const val EXTRA_NETWORK_KEY = "network_key"
    }
}

class EventBinding(root: View) {
    val toolbar: Toolbar = root.requireViewById(R.id.toolbar)
    val eventTitle: TextView = root.requireViewById(R.id.eventTitle)
    val eventTime: TextView = root.requireViewById(R.id.eventTime)
    val connectionText: TextView = root.requireViewById(R.id.connectionText)
    val checkLine: TextView = root.requireViewById(R.id.checkLine)
    val tierRows: LinearLayout = root.requireViewById(R.id.tierRows)
    val categoryRows: LinearLayout = root.requireViewById(R.id.categoryRows)
    val probeGrid: LinearLayout = root.requireViewById(R.id.probeGrid)
}
