/*
 * Runs the diagnostics screen against a model kept by the application, so its state survives the
 * activity. onCreate binds the views, wires Run to the model's run, collects the model's state
 * into the screen while the activity lives, and asks the model to refresh at once. Progress goes
 * through a ProbeRenderer that writes to this activity's progress bar and status text. The row
 * helpers turn values into coloured rows, and a missing path time becomes a warning that says
 * whether the part failed or is unavailable.
 */
package name.dortalio.netmode.ui

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toolbar
import androidx.core.app.ComponentActivity
import androidx.lifecycle.lifecycleScope
import app.journal.Severity
import app.journal.StateReports
import kotlinx.coroutines.launch
import name.dortalio.netmode.NetModeApp
import name.dortalio.netmode.app.R
import r0.ChecksUpdater
import r0.ProbeRenderer
import r2.ProbeRef
import w.ChecksModel
import w.ChecksResult

/** The diagnostics screen: Run starts a run on the app's scope; every state change is rendered. */
class ChecksActivity : ComponentActivity() {
    /**
     * Public and lateinit because ProbeRenderer reads the progress bar and status text through it;
     * it is set in onCreate before the renderer is made.
     */
    lateinit var binding: ChecksBinding
    val appState = lazy { application }
    private lateinit var model: ChecksModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_checks)
        binding = ChecksBinding(window.decorView)
        binding.toolbar.setNavigationOnClickListener { finish() }
        // The cast throws ClassCastException unless the application is a NetModeApp; the model
        // belongs to the app, not to this activity.
        model = (appState.value as NetModeApp).checksState.value
        val render = ChecksUpdater(2, this, ChecksActivity::class.java, "render", "render(Lv8/ChecksUiState;)V", 0, 3)
        val refresh = ChecksUpdater(2, model, ChecksModel::class.java, "refresh", "refresh(Lr2/ProbeRef;)V", 0, 1)
        val run = ChecksUpdater(2, model, ChecksModel::class.java, "run", "run(Lr2/ProbeRef;)V", 0, 2)
        // Through the renderer the app-held model now reaches this activity, which is why
        // onDestroy clears it.
        model.progress = ChecksUpdater(2, ProbeRenderer(this), ProbeRenderer::class.java, "render", "render(Lh0/ProbeState;I)V", 0, 0)
        // Each tap calls the model's run with ProbeRef(0).
        binding.runButton.setOnClickListener { run(ProbeRef(0), null) }
        // lifecycleScope cancels this collection when the activity is destroyed, so a recreated
        // activity starts its own.
        lifecycleScope.launch { model.state.collect { render(it, null) } }
        // A result stored on another network is run again for this one.
        refresh(ProbeRef(0), null)
    }

    override fun onDestroy() {
        // Cleared before super so the model no longer reaches this activity's views once it is
        // gone.
        model.progress = null
        super.onDestroy()
    }

    /**
     * Resolves the title string and the severity's colour resource before handing the row to
     * StateReports.
     */
    fun addRow(list: LinearLayout, titleRes: Int, text: String, severity: Severity) =
        StateReports.addRow(list, getString(titleRes), text, getColor(severity.colorRes))

    /**
     * A non-null path is shown in milliseconds with OK severity. Null shows fallbackText with
     * WARN: a key listed in result.failures reads as failed, and any other key reads as
     * unavailable.
     */
    fun addPathRow(list: LinearLayout, titleRes: Int, path: Long?, result: ChecksResult, key: String) =
        if (path != null) addRow(list, titleRes, getString(R.string.checks_path_ms, path), Severity.OK)
        else addRow(list, titleRes, fallbackText(result, key), Severity.WARN)

    /** Why a part has no value: it failed, or this device does not give it. */
    fun fallbackText(result: ChecksResult, key: String): String =
        getString(if (key in result.failures) R.string.checks_failed else R.string.checks_unavailable)
}

class ChecksBinding(root: View) {
    val toolbar: Toolbar = root.requireViewById(R.id.toolbar)
    val runButton: Button = root.requireViewById(R.id.runButton)
    val progressBar: ProgressBar = root.requireViewById(R.id.progressBar)
    val statusText: TextView = root.requireViewById(R.id.statusText)
    val networkList: LinearLayout = root.requireViewById(R.id.networkList)
    val dnsList: LinearLayout = root.requireViewById(R.id.dnsList)
    val linkList: LinearLayout = root.requireViewById(R.id.linkList)
}
