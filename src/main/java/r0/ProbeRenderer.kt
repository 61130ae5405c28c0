/*
 * Writes a diagnostics run's progress into the ChecksActivity that created the renderer.
 */
package r0

import h0.ProbeState
import name.dortalio.netmode.app.R
import name.dortalio.netmode.ui.ChecksActivity

/** Shows how far a diagnostics run has come. */
class ProbeRenderer(private val activity: ChecksActivity) {
    fun render(state: ProbeState, progress: Int) {
        // Sets the bar to progress and the status line to the state's name in lower case, followed
        // by the same number.
        activity.binding.progressBar.progress = progress
        activity.binding.statusText.text = activity.getString(R.string.checks_step, state.name.lowercase(), progress)
    }
}
