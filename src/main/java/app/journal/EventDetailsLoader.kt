/*
 * Fetches one journal event, the check stored with it and that check's coverage categories on the
 * IO dispatcher, then writes them into EventActivity's bound views. The single suspend method load
 * does this. If there is no event, it finishes the activity and binds nothing. Otherwise it fills
 * the views in a fixed order: title, time, connection summary, check line with tier and category
 * rows, probe grid, and last the share menu. The probe grid keeps a key in a view tag, so a
 * repeated load with unchanged results keeps its existing cells.
 */
package app.journal

import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import app.coverage.CategoryState
import app.details.addDetail
import app.model.NetMode
import app.model.NetworkEvent
import app.model.TransportType
import app.journal.StateReports.addRow
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import model.ProbeOutcome
import name.dortalio.netmode.app.R
import name.dortalio.netmode.app.databinding.ItemNoteBinding
import name.dortalio.netmode.app.databinding.ItemProbeCellBinding
import name.dortalio.netmode.ui.EventActivity
import java.util.Date
import java.util.Locale

/**
 * Populates [EventActivity]'s UI with the details of one connectivity event: the
 * event's title, date and attached-connection block, the check's tier scores and
 * per-category coverage, and the probe grid.
 */
internal class EventDetailsLoader(
        private val activity: EventActivity,
        private val eventId: Long,
        private val networkKey: String
) {

    /**
     * Must run where views may be touched, because every step after the IO block writes to
     * activity.binding. Calling it again rebinds all sections, since each section is cleared or
     * overwritten before it is filled.
     */
    suspend fun load() {
        // loadEventData runs on Dispatchers.IO and returns three values that are destructured
        // here. When withContext returns, execution is back on the caller's dispatcher, so the
        // view writes below happen there. Only event and stats can be null; categories is used
        // directly as a list.
        val (event, stats, categories) =
                withContext(Dispatchers.IO) { loadEventData(activity, eventId, networkKey) }
        // A missing event finishes the activity and returns at once, so none of the later view
        // writes take place.
        val e = event ?: run {
            activity.finish()
            return
        }
        val date = Date(e.timestamp)
        val b = activity.binding

        // The title depends on the event kind. For a CHECK event it is the stored mode key mapped
        // to its label. For a TRANSPORT event it is the transport name inside
        // stats_event_transport. For a SIM event it is the SIM label inside stats_event_sim.
        b.eventTitle.text =
                when (e.kind) {
                    NetworkEvent.Kind.CHECK -> {
                        // fromKey returns null for a key it does not know, and then the raw
                        // e.value is shown as the title instead of a mode label.
                        val mode = NetMode.fromKey(e.value)
                        if (mode != null) activity.getString(
                                when (mode) {
                                    NetMode.CHECKING -> R.string.mode_checking
                                    NetMode.NO_NETWORK -> R.string.mode_no_network
                                    NetMode.AIRPLANE -> R.string.mode_airplane
                                    NetMode.RADIOS_OFF -> R.string.mode_radios_off
                                    NetMode.CAPTIVE_PORTAL -> R.string.mode_captive_portal
                                    NetMode.BLACKOUT -> R.string.mode_blackout
                                    NetMode.GOV_ONLY -> R.string.mode_gov_only
                                    NetMode.WHITELIST -> R.string.mode_whitelist
                                    NetMode.NATIONAL -> R.string.mode_national
                                    NetMode.FILTERED -> R.string.mode_filtered
                                    NetMode.OPEN -> R.string.mode_open
                                    NetMode.UNKNOWN -> R.string.mode_unknown
                                }
                        )
                        else e.value
                    }
                    // The when here has no null branch, so TransportType.fromKey must return a
                    // non-null type. An unrecognised transport key is therefore handled inside
                    // fromKey and never reaches this code.
                    NetworkEvent.Kind.TRANSPORT ->
                            activity.getString(
                                    R.string.stats_event_transport,
                                    activity.getString(
                                            when (TransportType.fromKey(e.value)) {
                                                TransportType.NONE -> R.string.transport_none
                                                TransportType.WIFI -> R.string.transport_wifi
                                                TransportType.CELLULAR -> R.string.transport_cellular
                                                TransportType.ETHERNET -> R.string.transport_ethernet
                                                TransportType.BLUETOOTH -> R.string.transport_bluetooth
                                                TransportType.USB -> R.string.transport_usb
                                                TransportType.VPN -> R.string.transport_vpn
                                                TransportType.OTHER -> R.string.transport_other
                                            }
                                    )
                            )
                    // If the SIM has no label, the title falls back to stats_sim_unnamed formatted
                    // with the raw value.
                    NetworkEvent.Kind.SIM ->
                            activity.getString(
                                    R.string.stats_event_sim,
                                    e.label ?: activity.getString(R.string.stats_sim_unnamed, e.value)
                            )
                }
        // The title colour follows the same kind split. For CHECK events, an unknown key is first
        // replaced by UNKNOWN and so shows as neutral. CHECKING, NO_NETWORK, AIRPLANE and
        // RADIOS_OFF also fall into the neutral else branch.
        b.eventTitle.setTextColor(
                activity.getColor(
                        when (e.kind) {
                            NetworkEvent.Kind.CHECK ->
                                    when (NetMode.fromKey(e.value) ?: NetMode.UNKNOWN) {
                                        NetMode.CAPTIVE_PORTAL -> R.color.mode_captive
                                        NetMode.BLACKOUT -> R.color.mode_blackout
                                        NetMode.GOV_ONLY -> R.color.mode_gov_only
                                        NetMode.WHITELIST -> R.color.mode_whitelist
                                        NetMode.NATIONAL -> R.color.mode_national
                                        NetMode.FILTERED -> R.color.mode_filtered
                                        NetMode.OPEN -> R.color.mode_open
                                        else -> R.color.mode_neutral
                                    }
                            NetworkEvent.Kind.TRANSPORT -> R.color.mode_captive
                            NetworkEvent.Kind.SIM -> R.color.mode_national
                        }
                )
        )
        // Joins the long date and the time with a single space. Both formats come from
        // android.text.format.DateFormat, so they follow the device locale, and the time also
        // follows the user's 12/24-hour setting.
        b.eventTime.text =
                DateFormat.getLongDateFormat(activity).format(date) +
                        " " +
                        DateFormat.getTimeFormat(activity).format(date)

        // The connection block: the event's own snapshot, falling back to the check's.
        val connection = e.connection ?: stats?.connection
        // Builds label/value pairs in display order: transport, VPN, cellular, Wi-Fi, then link
        // details. If neither the event nor the check has a connection snapshot, the list is
        // empty.
        val connectionLines =
                if (connection == null) emptyList<Pair<String, String>>()
                else {
                    val wifi = connection.wifi
                    val cellular = connection.cellular
                    val link = connection.link
                    val details = ArrayList<Pair<String, String>>()
                    val parts = ArrayList<String>()
                    // Builds the short transport line in parts. The else branch covers NONE, VPN
                    // and OTHER. These get only the plain transport name, with none of the extra
                    // parts.
                    when (connection.displayTransport()) {
                        TransportType.WIFI -> {
                            parts.add(activity.getString(R.string.conn_wifi_hidden))
                            // Band and Wi-Fi standard are appended only when present. A null wifi
                            // adds nothing beyond the first string.
                            wifi?.band()?.let { parts.add(activity.getString(R.string.conn_band, it)) }
                            wifi?.standard?.let { parts.add(activity.getString(R.string.conn_wifi_std, it)) }
                        }
                        TransportType.CELLULAR -> {
                            parts.add(cellular?.operatorName ?: activity.getString(R.string.transport_cellular))
                            // simSlot is zero-based, so it is shown one higher. Slot 0 is shown as
                            // 1.
                            cellular?.simSlot?.let { parts.add(activity.getString(R.string.conn_sim_slot, it + 1)) }
                            cellular?.radioType?.let { parts.add(it) }
                        }
                        TransportType.ETHERNET, TransportType.BLUETOOTH, TransportType.USB -> {
                            parts.add(
                                    activity.getString(
                                            when (connection.displayTransport()) {
                                                TransportType.NONE -> R.string.transport_none
                                                TransportType.WIFI -> R.string.transport_wifi
                                                TransportType.CELLULAR -> R.string.transport_cellular
                                                TransportType.ETHERNET -> R.string.transport_ethernet
                                                TransportType.BLUETOOTH -> R.string.transport_bluetooth
                                                TransportType.USB -> R.string.transport_usb
                                                TransportType.VPN -> R.string.transport_vpn
                                                TransportType.OTHER -> R.string.transport_other
                                            }
                                    )
                            )
                            // For these wired or tethered transports, the interface name follows
                            // the transport name when it is known.
                            link?.interfaceName?.let { parts.add(it) }
                        }
                        else ->
                                parts.add(
                                        activity.getString(
                                                when (connection.displayTransport()) {
                                                    TransportType.NONE -> R.string.transport_none
                                                    TransportType.WIFI -> R.string.transport_wifi
                                                    TransportType.CELLULAR -> R.string.transport_cellular
                                                    TransportType.ETHERNET -> R.string.transport_ethernet
                                                    TransportType.BLUETOOTH -> R.string.transport_bluetooth
                                                    TransportType.USB -> R.string.transport_usb
                                                    TransportType.VPN -> R.string.transport_vpn
                                                    TransportType.OTHER -> R.string.transport_other
                                                }
                                        )
                                )
                    }
                    // Parts are joined with a spaced middle dot. For example, operator "X", slot 1
                    // and radio "LTE" give "X · SIM 1 · LTE", with the SIM text taken from
                    // conn_sim_slot.
                    var transport = parts.joinToString(" \u00b7 ")
                    // When a VPN is active, the whole line is wrapped by conn_vpn_over, with the
                    // underlying transport passed as its argument.
                    if (connection.isVpn()) {
                        transport = activity.getString(R.string.conn_vpn_over, transport)
                    }
                    addDetail(details, activity, R.string.tech_transport, transport)
                    if (connection.isVpn()) {
                        // The VPN app row appears only for VPN connections. If vpnApp is null, the
                        // value is tech_vpn_hidden.
                        addDetail(
                                details,
                                activity,
                                R.string.tech_vpn_app,
                                connection.vpnApp ?: activity.getString(R.string.tech_vpn_hidden)
                        )
                    }
                    if (cellular != null) {
                        addDetail(details, activity, R.string.tech_operator, cellular.operatorName)
                        // Slot and subscription id share one row. simSlot 0 with subscriptionId 3
                        // gives "SIM 1 / subId 3". With both null, the empty string is turned into
                        // null before it reaches addDetail.
                        val slot = cellular.simSlot?.let { "SIM ${it + 1}" }
                        val slotLine =
                                listOfNotNull(slot, cellular.subscriptionId?.let { "subId $it" })
                                        .joinToString(" / ")
                        addDetail(details, activity, R.string.tech_slot, slotLine.ifEmpty { null })
                        addDetail(details, activity, R.string.tech_radio, cellular.radioType)
                        // The signal row is added only when both dBm and level are known. The
                        // value is formatted as tech_signal_value with both numbers.
                        cellular.signalDbm?.let { dbm ->
                            cellular.signalLevel?.let { level ->
                                addDetail(
                                        details,
                                        activity,
                                        R.string.tech_signal,
                                        activity.getString(R.string.tech_signal_value, dbm, level)
                                )
                            }
                        }
                        // The MCC/MNC row is added only when mcc is present. A missing mnc leaves
                        // the part after the slash empty. For example, mcc 310 with mnc null gives
                        // "310 / ".
                        cellular.mcc?.let {
                            addDetail(details, activity, R.string.tech_mcc, "$it / ${cellular.mnc ?: ""}")
                        }
                        // Roaming is shown only when known, as diag_on or diag_off. Null adds no
                        // row.
                        cellular.roaming?.let {
                            addDetail(
                                    details,
                                    activity,
                                    R.string.tech_roaming,
                                    activity.getString(if (it) R.string.diag_on else R.string.diag_off)
                            )
                        }
                    }
                    if (wifi != null) {
                        // Frequency and standard are joined like the transport line. A frequency
                        // of 5180 with no standard gives "5180 MHz". If both are missing, null is
                        // passed.
                        val radio =
                                listOfNotNull(
                                        wifi.frequencyMhz?.let { "$it MHz" },
                                        wifi.standard?.let { activity.getString(R.string.conn_wifi_std, it) }
                                ).joinToString(" \u00b7 ")
                        addDetail(details, activity, R.string.tech_wifi_radio, radio.ifEmpty { null })
                        val txRate = wifi.txRate
                        val rxRate = wifi.rxRate
                        // The rate row appears if either rate is known. A missing side is shown as
                        // a dash, so the row still keeps its two-value shape.
                        if (txRate != null || rxRate != null) {
                            addDetail(
                                    details,
                                    activity,
                                    R.string.tech_wifi_rate,
                                    activity.getString(
                                            R.string.tech_wifi_rate_value,
                                            txRate?.toString() ?: "\u2014",
                                            rxRate?.toString() ?: "\u2014"
                                    )
                            )
                        }
                    }
                    if (link != null) {
                        addDetail(details, activity, R.string.tech_interface, link.interfaceName)
                        // Each address goes on its own line within the one value. An empty list
                        // becomes null rather than an empty string.
                        val addresses = link.addresses.joinToString("\n")
                        addDetail(details, activity, R.string.tech_ip, addresses.ifEmpty { null })
                        val dnsServers = link.dnsServers.joinToString("\n")
                        addDetail(details, activity, R.string.tech_dns, dnsServers.ifEmpty { null })
                        addDetail(details, activity, R.string.tech_private_dns, link.privateDns)
                        addDetail(details, activity, R.string.tech_mtu, link.mtu?.toString())
                        // Each flag contributes at most one word. validated true, captivePortal
                        // null and metered false give "VALIDATED NOT_METERED". A captivePortal of
                        // false adds nothing, just like null.
                        val flags =
                                listOfNotNull(
                                        link.validated?.let { if (it) "VALIDATED" else "NOT VALIDATED" },
                                        if (link.captivePortal == true) "CAPTIVE_PORTAL" else null,
                                        link.metered?.let { if (it) "METERED" else "NOT_METERED" }
                                ).joinToString(" ")
                        addDetail(details, activity, R.string.tech_flags, flags.ifEmpty { null })
                        val downstream = link.downstreamKbps
                        val upstream = link.upstreamKbps
                        if (downstream != null || upstream != null) {
                            // Kbps shown as Mbps with one decimal.
                            val downText =
                                    if (downstream != null) "%.1f".format(Locale.getDefault(), downstream / 1000.0)
                                    else "\u2014"
                            val upText =
                                    if (upstream != null) "%.1f".format(Locale.getDefault(), upstream / 1000.0)
                                    else "\u2014"
                            addDetail(
                                    details,
                                    activity,
                                    R.string.tech_bandwidth,
                                    activity.getString(R.string.tech_bandwidth_value, downText, upText)
                            )
                        }
                    }
                    // The completed list becomes the value of connectionLines.
                    details
                }
        // Each pair becomes a "label: value" line. A value with embedded newlines, such as
        // addresses, continues onto the following lines.
        b.connectionText.text =
                if (connectionLines.isEmpty()) activity.getString(R.string.journal_no_connection)
                else connectionLines.joinToString("\n") { (label, value) -> "$label: $value" }

        // Both row containers are cleared before either branch, so a reload whose check is missing
        // does not keep rows from the previous load.
        b.tierRows.removeAllViews()
        b.categoryRows.removeAllViews()

        // With no stats, the check line shows journal_no_check and the grid is emptied. No tier or
        // category rows are added.
        if (stats == null) {
            b.checkLine.text = activity.getString(R.string.journal_no_check)
            b.probeGrid.removeAllViews()
            // The emptied grid forgets its key, so the next check rebuilds it.
            b.probeGrid.setTag(R.id.probe_grid_key, null)
        } else {
            // The check line is formatted from the mode label, the duration in milliseconds, the
            // passed count and the total probe count, in that order.
            b.checkLine.text =
                    activity.getString(
                            R.string.event_check_line,
                            activity.getString(
                                    when (stats.mode) {
                                        NetMode.CHECKING -> R.string.mode_checking
                                        NetMode.NO_NETWORK -> R.string.mode_no_network
                                        NetMode.AIRPLANE -> R.string.mode_airplane
                                        NetMode.RADIOS_OFF -> R.string.mode_radios_off
                                        NetMode.CAPTIVE_PORTAL -> R.string.mode_captive_portal
                                        NetMode.BLACKOUT -> R.string.mode_blackout
                                        NetMode.GOV_ONLY -> R.string.mode_gov_only
                                        NetMode.WHITELIST -> R.string.mode_whitelist
                                        NetMode.NATIONAL -> R.string.mode_national
                                        NetMode.FILTERED -> R.string.mode_filtered
                                        NetMode.OPEN -> R.string.mode_open
                                        NetMode.UNKNOWN -> R.string.mode_unknown
                                    }
                            ),
                            stats.durationMs,
                            stats.passedCount(),
                            stats.probeCount()
                    )

            // Adds one row per tier in list order. The score is formatted as label_tier_score with
            // the score and maximum. The colour is probe_ok when isPassed is true, and probe_fail
            // otherwise.
            stats.tiers.forEach { tier ->
                addRow(
                        b.tierRows,
                        tier.name,
                        activity.getString(R.string.label_tier_score, tier.score, tier.maxScore),
                        activity.getColor(
                                if (tier.isPassed()) R.color.probe_ok else R.color.probe_fail
                        )
                )
            }

            val coverage = b.categoryRows
            coverage.removeAllViews()
            // Each element of categories is a coverage category. When the list is empty, the whole
            // coverage section is hidden.
            if (categories.isEmpty()) {
                // GONE rather than INVISIBLE, so the empty section takes up no space.
                coverage.visibility = View.GONE
            } else {
                coverage.visibility = View.VISIBLE
                categories.forEach { category ->
                    var value =
                            activity.getString(
                                    when (category.state) {
                                        CategoryState.WORKS -> R.string.category_works
                                        CategoryState.PARTIAL -> R.string.category_partial
                                        CategoryState.DOWN -> R.string.category_down
                                        CategoryState.UNKNOWN -> R.string.category_unknown
                                    }
                            )
                    // A category with total 0 shows only its state word. One with working 3 of
                    // total 5 shows category_value built from the state word, 3 and 5.
                    if (category.total != 0) {
                        value =
                                activity.getString(
                                        R.string.category_value,
                                        value,
                                        category.working,
                                        category.total
                                )
                    }
                    // The row colour follows the category state alone, independent of the counts.
                    // UNKNOWN uses the neutral mode colour.
                    addRow(
                            coverage,
                            category.name,
                            value,
                            activity.getColor(
                                    when (category.state) {
                                        CategoryState.WORKS -> R.color.probe_ok
                                        CategoryState.PARTIAL -> R.color.probe_partial
                                        CategoryState.DOWN -> R.color.probe_fail
                                        CategoryState.UNKNOWN -> R.color.mode_neutral
                                    }
                            )
                    )
                }
            }

            val grid = b.probeGrid
            val results = stats.results
            val emptyText = activity.getString(R.string.journal_no_check)
            // Wide screens get three columns.
            val columns = if (grid.context.resources.configuration.screenWidthDp >= 600) 3 else 2
            // The key combines the results, the column count and the empty-state text. A rotation
            // across 600dp, or a change of locale that alters emptyText, therefore forces a
            // rebuild even when the results are unchanged.
            val key = ProbeGridKey(results, columns, emptyText)
            // The grid only rebuilds when its content changes.
            if (grid.getTag(R.id.probe_grid_key) != key) {
                // The new key is stored before the rebuild, so the next load compares against what
                // this pass draws.
                grid.setTag(R.id.probe_grid_key, key)
                grid.removeAllViews()
                if (results.isEmpty()) {
                    // Inflated with attachToParent false and then added explicitly, so the note
                    // gets layout params generated for the grid.
                    val note = ItemNoteBinding.inflate(LayoutInflater.from(grid.context), grid, false).root
                    note.text = emptyText
                    grid.addView(note)
                } else {
                    val context = grid.context
                    // chunked splits the results into rows of columns items. With 7 results and 2
                    // columns, the rows hold 2, 2, 2 and 1.
                    for (row in results.chunked(columns)) {
                        val rowLayout = LinearLayout(context)
                        rowLayout.orientation = LinearLayout.HORIZONTAL
                        for (result in row) {
                            val cell = ItemProbeCellBinding.inflate(LayoutInflater.from(context), rowLayout, false)
                            val outcome = result.outcome
                            cell.cellTitle.text = result.target.title
                            // A reachable probe shows its total milliseconds. Every other outcome
                            // shows its short outcome label.
                            cell.cellValue.text =
                                    when (outcome) {
                                        ProbeOutcome.REACHABLE ->
                                                context.getString(R.string.label_probe_latency, result.totalMillis)
                                        else ->
                                                context.getString(
                                                        when (outcome) {
                                                            ProbeOutcome.REACHABLE -> R.string.outcome_short_reachable
                                                            ProbeOutcome.TLS_UNTRUSTED -> R.string.outcome_short_tls_untrusted
                                                            ProbeOutcome.DNS_BLOCKED -> R.string.outcome_short_dns_blocked
                                                            ProbeOutcome.CONNECT_REFUSED -> R.string.outcome_short_connect_refused
                                                            ProbeOutcome.TLS_RESET -> R.string.outcome_short_tls_reset
                                                            ProbeOutcome.TIMEOUT -> R.string.outcome_short_timeout
                                                            ProbeOutcome.UNEXPECTED_RESPONSE -> R.string.outcome_short_unexpected_response
                                                            ProbeOutcome.ERROR -> R.string.outcome_short_error
                                                        }
                                                )
                                    }
                            // mutate gives this cell its own drawable state before tinting, so the
                            // tint does not carry over to other cells that share the same
                            // background. A null background skips the tint.
                            cell.cellDot.background?.mutate()?.setTint(
                                    context.getColor(
                                            when (outcome) {
                                                ProbeOutcome.REACHABLE -> R.color.probe_ok
                                                ProbeOutcome.TLS_UNTRUSTED,
                                                ProbeOutcome.UNEXPECTED_RESPONSE -> R.color.probe_partial
                                                ProbeOutcome.DNS_BLOCKED,
                                                ProbeOutcome.CONNECT_REFUSED,
                                                ProbeOutcome.TLS_RESET,
                                                ProbeOutcome.TIMEOUT,
                                                ProbeOutcome.ERROR -> R.color.probe_fail
                                            }
                                    )
                            )
                            // Each cell gets a listener built from its own result, so a tap refers
                            // to that probe.
                            cell.root.setOnClickListener(ProbeDetailsClickListener(context, result))
                            rowLayout.addView(cell.root)
                        }
                        // Pad a short last row so its cells keep the column width.
                        repeat(columns - row.size) {
                            // Each spacer has zero width, height 1 and weight 1.0. With 7 results
                            // in 3 columns, the last row gets 2 spacers.
                            rowLayout.addView(View(context), LinearLayout.LayoutParams(0, 1, 1.0f))
                        }
                        grid.addView(rowLayout)
                    }
                }
            }
        }

        // Share actions over this event's own check; a reload replaces the previous load's.
        b.toolbar.menu.clear()
        // The menu is inflated only when a check exists. Without stats, the cleared menu stays
        // empty.
        if (stats != null) {
            b.toolbar.inflateMenu(R.menu.share)
            // The listener captures this load's stats and categories, so sharing always refers to the
            // check shown here.
            b.toolbar.setOnMenuItemClickListener { item -> shareEventCheck(activity, stats, categories, item) }
        }
    }
}
