/*
 * Builds and shows a read-only dialog describing one probe result when the attached view is
 * clicked. The result's fields become label and value pairs, optional ones only when present, and
 * are joined into a single message under the target's title.
 */
package app.journal

import android.content.Context
import android.view.View
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import model.ProbeOutcome
import model.ProbeResult
import name.dortalio.netmode.app.R

class ProbeDetailsClickListener(

    private val context: Context,

    private val result: ProbeResult

) : View.OnClickListener {



    override fun onClick(view: View) {

        MaterialAlertDialogBuilder(context).apply {

            setTitle(result.target.title)

            // Each entry is a label and value pair; the joinToString at the end turns them into
            // lines such as "label: value", one per entry, in the order they were added.
            setMessage(buildList {

                add(context.getString(R.string.probe_target) to result.target.address)

                // This when has no else branch, so a new ProbeOutcome constant stops this from
                // compiling until it is given a string.
                add(context.getString(R.string.probe_outcome) to context.getString(when (result.outcome) {

                    ProbeOutcome.REACHABLE -> R.string.outcome_reachable

                    ProbeOutcome.TLS_UNTRUSTED -> R.string.outcome_tls_untrusted

                    ProbeOutcome.DNS_BLOCKED -> R.string.outcome_dns_blocked

                    ProbeOutcome.CONNECT_REFUSED -> R.string.outcome_connect_refused

                    ProbeOutcome.TLS_RESET -> R.string.outcome_tls_reset

                    ProbeOutcome.TIMEOUT -> R.string.outcome_timeout

                    ProbeOutcome.UNEXPECTED_RESPONSE -> R.string.outcome_unexpected_response

                    ProbeOutcome.ERROR -> R.string.outcome_error

                }))

                // A null optional field adds no row, so the number of lines in the dialog varies
                // between results.
                result.httpStatus?.let { add(context.getString(R.string.probe_http) to it.toString()) }

                result.tls?.let { add(context.getString(R.string.probe_tls) to it) }

                // Any missing phase timing shows as a dash, so a result with only dnsMs set still
                // fills all three slots of the format string.
                result.phases?.let { phases ->

                    add(context.getString(R.string.probe_phases) to context.getString(

                        R.string.probe_phases_value,

                        phases.dnsMs?.toString() ?: "—",

                        phases.connectMs?.toString() ?: "—",

                        phases.tlsMs?.toString() ?: "—"

                    ))

                }

                add(context.getString(R.string.probe_total) to context.getString(R.string.probe_total_value, result.totalMillis))

                result.detail?.let { add(context.getString(R.string.probe_detail) to it) }

            }.joinToString("\n", transform = { (label, value) -> "$label: $value" }))

            // A null listener makes OK simply dismiss the dialog.
            setPositiveButton(android.R.string.ok, null)

        }.create().show()

    }

}
