/*
 * Routes one two-argument callback to one of several targets, chosen by kind. Kind 0 forwards a
 * probe state and progress to a renderer. Kinds 1 and 2 start a model job on the host's coroutine
 * scope. Any other kind redraws the checks screen from a ChecksUiState. The status line, the
 * button, the progress bar and three row lists (network, DNS, link) are rebuilt on every call.
 * Rows appear in the order addRow is called, and a finished run then animates them in.
 */
package r0

import android.animation.ValueAnimator
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.LinearLayout
import android.widget.TextView
import f5.LeakAnalyzer
import h0.ProbeState
import java.net.HttpURLConnection
import java.util.Date
import java.util.Locale
import kotlin.jvm.internal.AdaptedFunctionReference
import kotlinx.coroutines.launch
import l8.CountrySource
import l8.GeoConflict
import l8.Ipv6Status
import l8.RoutingMode
import name.dortalio.netmode.NetModeApp
import name.dortalio.netmode.app.R
import name.dortalio.netmode.ui.ChecksActivity
import app.model.TransportType
import r2.ProbeRef
import v8.ChecksUiState
import w.ChecksModel
import w.ChecksModelJob
import app.journal.Severity

/**
 * kind must agree with the type of receiver: each branch casts receiver, so a mismatched pair
 * fails with ClassCastException on the first invoke.
 */
class ChecksUpdater(
    arity: Int,
    receiver: Any?,
    owner: Class<*>,
    name: String,
    signature: String,
    flags: Int,
    private val kind: Int,
) : AdaptedFunctionReference(arity, receiver, owner, name, signature, flags), Function2<Any?, Any?, Any?> {

    /**
     * Both arguments arrive untyped and each branch casts them, so a caller passing the wrong type
     * gets ClassCastException rather than a silent no-op.
     */
    override fun invoke(p1: Any?, p2: Any?) {
        when (kind) {
            0 -> {
                val probeState = p1 as ProbeState
                // Any Number is accepted and narrowed with toInt, so a Double progress of 42.9
                // reaches render as 42.
                val progress = (p2 as Number).toInt()
                (receiver as ProbeRenderer).render(probeState, progress)
            }

            1 -> {
                val offset = (p1 as ProbeRef).value
                val model = receiver as ChecksModel
                // Kinds 1 and 2 differ only in the fourth ChecksModelJob argument (2 here, 1
                // below); launch returns at once, so invoke finishes before the job does.
                model.host.coroutineScope().launch(block = ChecksModelJob(model, offset, null, 2))
            }

            2 -> {
                val offset = (p1 as ProbeRef).value
                val model = receiver as ChecksModel
                model.host.coroutineScope().launch(block = ChecksModelJob(model, offset, null, 1))
            }

            else -> with(receiver as ChecksActivity) {
                val state = p1 as ChecksUiState
                // While state.running is true the button is disabled, so a second run cannot be
                // started from it, and the progress bar is shown.
                binding.runButton.isEnabled = !state.running
                binding.progressBar.visibility =
                    if (state.running) View.VISIBLE else View.GONE
                // The result comes from the app-wide checks state, not from state; it is kept only
                // when keyStore matches its key, and otherwise the screen treats it as absent.
                val checksState = (appState.value as NetModeApp).checksState.value
                val result = checksState.uiState.value.takeIf {
                    checksState.keyStore.matches(it.key)
                }?.result
                // Running wins over any stored result. Durations are milliseconds shown as seconds
                // with one decimal in the default locale, e.g. dnsMs 1234 becomes "1.2" (or "1,2"
                // where comma is the decimal mark).
                binding.statusText.text = when {
                    state.running -> getString(R.string.checks_running)
                    result == null -> getString(R.string.checks_hint)
                    else -> getString(
                        R.string.checks_used,
                        String.format(Locale.getDefault(), "%.1f", result.dnsMs / 1000.0),
                        String.format(Locale.getDefault(), "%.1f", result.linkMs / 1000.0),
                        DateFormat.getTimeFormat(this).format(Date(result.timestamp)),
                    )
                }
                // The fail colour needs a non-null, non-empty failures list; a missing result
                // stays neutral.
                binding.statusText.setTextColor(
                    getColor(
                        if (result?.failures?.isNotEmpty() == true) R.color.probe_fail
                        else R.color.mode_neutral,
                    ),
                )
                val rows = listOf(binding.networkList, binding.dnsList, binding.linkList)
                // All three lists are emptied first, so repeated updates replace rows instead of
                // appending to them.
                rows.forEach(LinearLayout::removeAllViews)
                // With no usable result each list gets a single note, and the early return also
                // skips the entrance animation.
                if (result == null) {
                    rows.forEach {
                        val note = getString(R.string.checks_not_run)
                        val view = LayoutInflater.from(it.context).inflate(R.layout.item_note, it, false)
                        (view as TextView).text = note
                        it.addView(view)
                    }
                    return
                }
                val transport = result.transport
                val probed = result.probe
                // Present probe fields are joined with " · ", so with org null the row reads ip ·
                // countryCode. A missing probe shows fallback text as FAIL.
                addRow(binding.networkList, R.string.checks_foreign_ip, probed?.run {
                    listOfNotNull(ip, countryCode, org).joinToString(" · ")
                } ?: fallbackText(result, "foreign"), if (probed == null) Severity.FAIL else Severity.NEUTRAL)
                val russian = result.ip
                addRow(binding.networkList, R.string.checks_russian_ip, russian ?: fallbackText(result, "russian"), if (russian == null) Severity.FAIL else Severity.NEUTRAL)
                // Routing is UNKNOWN unless both addresses exist; otherwise the two strings are
                // compared exactly, equal meaning SINGLE and different meaning SPLIT.
                val routing = if (russian == null || probed == null) RoutingMode.UNKNOWN
                    else if (russian == probed.ip) RoutingMode.SINGLE else RoutingMode.SPLIT
                when (routing) {
                    RoutingMode.SINGLE -> addRow(
                        binding.networkList,
                        R.string.checks_routing,
                        getString(R.string.checks_routing_single),
                        Severity.OK,
                     )
                     RoutingMode.SPLIT -> addRow(
                        binding.networkList,
                        R.string.checks_routing,
                        getString(R.string.checks_routing_split),
                        Severity.INFO,
                     )
                     RoutingMode.UNKNOWN -> addRow(
                        binding.networkList,
                        R.string.checks_routing,
                        getString(R.string.checks_routing_unknown),
                        Severity.WARN,
                     )
                }
                // On a VPN transport the detail shows the VPN name (or the hidden label) and its
                // underlying transport (or "?"). Otherwise it shows the idle text when vpnIdle is
                // set, else the off text.
                val vpnDetail = if (transport == TransportType.VPN) getString(R.string.checks_vpn_on, result.vpnName ?: getString(R.string.tech_vpn_hidden), result.vpnTransport?.let { getString(
                    when (it) {
                        TransportType.NONE -> R.string.transport_none
                         TransportType.WIFI -> R.string.transport_wifi
                         TransportType.CELLULAR -> R.string.transport_cellular
                         TransportType.ETHERNET -> R.string.transport_ethernet
                         TransportType.BLUETOOTH -> R.string.transport_bluetooth
                         TransportType.USB -> R.string.transport_usb
                         TransportType.VPN -> R.string.transport_vpn
                         TransportType.OTHER -> R.string.transport_other
                    },
                ) } ?: "?") else if (result.vpnIdle) getString(R.string.checks_vpn_idle) else getString(R.string.diag_off)
                addRow(binding.networkList, R.string.transport_vpn, vpnDetail, if (transport == TransportType.VPN) Severity.INFO else Severity.NEUTRAL)

                val leak = result.leak
                val akamai = result.akamai
                // The leak client's country is preferred, tagged with BASH_WS; the probe's country
                // with its own source is used only when the leak has none, and geoBy becomes "?"
                // if neither exists.
                val country = leak?.client?.countryCode?.let { Pair(it, CountrySource.BASH_WS) }
                    ?: probed?.let { info -> info.countryCode?.let { Pair(it, info.source) } }
                val geoBy = country?.let { getString(R.string.checks_country_by, it.first, it.second.label) } ?: "?"
                // Resolver countries drop nulls and duplicates, keeping first-seen order; a null
                // leak or resolver list gives "?", while an empty list gives an empty string.
                val leakResolvers = leak?.resolvers?.mapNotNull { it.countryCode }?.distinct()?.joinToString(", ") ?: "?"
                when (LeakAnalyzer.classify(result)) {
                    LeakAnalyzer.Verdict.NONE -> addRow(
                        binding.dnsList,
                        R.string.checks_leak,
                        getString(R.string.checks_leak_none, geoBy),
                        Severity.OK,
                     )
                     LeakAnalyzer.Verdict.LEAK -> {
                        // Only the LEAK wording depends on transport: one text for a VPN, another
                        // for any other transport.
                        val text = getString(if (transport == TransportType.VPN) R.string.checks_leak_vpn else R.string.checks_leak_split, leakResolvers, geoBy)
                        addRow(binding.dnsList, R.string.checks_leak, text, Severity.FAIL)
                    }
                     LeakAnalyzer.Verdict.UNDETERMINED -> addRow(binding.dnsList, R.string.checks_leak, fallbackText(result, "leak"), Severity.WARN)
                }
                // A conflict needs all four values present and both sources seeing the same IP
                // with different countries, compared ignoring case: "de" against "DE" is no
                // conflict, "DE" against "NL" is.
                val conflict = leak?.client?.let { client ->
                    if (probed == null) return@let null
                    val leakCountry = client.countryCode ?: return@let null
                    val probeCountry = probed.countryCode ?: return@let null
                    if (client.ip != probed.ip || leakCountry.equals(probeCountry, true)) return@let null
                    GeoConflict(probed.ip, leakCountry, probeCountry, probed.source)
                }
                conflict?.let {
                    addRow(binding.dnsList, R.string.checks_geo, getString(R.string.checks_geo_conflict, it.ip, it.leakCode, it.source.label, it.probeCode), Severity.WARN)
                }
                // Each resolver gets its own row, its present fields joined with " · ".
                leak?.resolvers?.forEach {
                    addRow(binding.dnsList, R.string.checks_resolver, listOfNotNull(it.ip, it.countryCode, it.detail).joinToString(" · "), Severity.NEUTRAL)
                }
                // Together with the next check, exactly one row for this value is added whether it
                // is present or not.
                if (akamai != null) addRow(
                    binding.dnsList,
                    R.string.checks_akamai,
                    akamai,
                     Severity.NEUTRAL,
                 )
                if (akamai == null) addRow(binding.dnsList, R.string.checks_akamai, fallbackText(result, "akamai"), Severity.WARN)
                // An empty server list would join to "", so ifEmpty substitutes the none label.
                addRow(binding.dnsList, R.string.tech_dns, result.dnsServers.joinToString(", ").ifEmpty { getString(R.string.tech_none) }, Severity.NEUTRAL)
                addRow(binding.dnsList, R.string.tech_private_dns, result.privateDns ?: getString(R.string.diag_off), Severity.NEUTRAL)

                val mtu = result.mtuPath
                val status = result.statusCode
                val ipv6Addr = result.ipv6
                // Each path row passes its own key string on to the shared helper, alongside the
                // result.
                addPathRow(binding.linkList, R.string.checks_ipv4_path, result.ipv4Path, result, "ipv4_path")
                addPathRow(binding.linkList, R.string.checks_ipv6_path, result.ipv6Path, result, "ipv6_path")
                // A public IPv6 address wins; failing that, any IPv6 DNS server means LOCAL_ONLY;
                // otherwise ABSENT.
                when (when {
                    ipv6Addr != null -> Ipv6Status.
                        WORKS

                    result.ipv6Servers.isNotEmpty() -> Ipv6Status.
                        LOCAL_ONLY

                     else -> Ipv6Status.ABSENT
                }) {
                    Ipv6Status.WORKS -> addRow(
                        binding.linkList,
                        R.string.checks_ipv6,
                        getString(R.string.checks_ipv6_works, ipv6Addr),
                        Severity.OK,
                     )
                    Ipv6Status.LOCAL_ONLY -> addRow(
                        binding.linkList,
                        R.string.checks_ipv6,
                        getString(R.string.checks_ipv6_local),
                        Severity.WARN,
                     )
                    Ipv6Status.ABSENT -> addRow(binding.linkList, R.string.checks_ipv6, getString(R.string.checks_ipv6_absent), Severity.NEUTRAL)
                }
                // This extra WARN row appears whenever no public address exists, even below a
                // LOCAL_ONLY or ABSENT row.
                if (ipv6Addr == null) addRow(binding.linkList, R.string.checks_ipv6_public, fallbackText(result, "ipv6"), Severity.WARN)
                // An explicit true flag wins. Otherwise the status decides: 204 means no portal,
                // and any other code, e.g. 302, means a portal. A false flag with status 302 still
                // yields true, and no status with no true flag yields null.
                val captive = if (result.captivePortal == true) true else status?.let { it != HttpURLConnection.HTTP_NO_CONTENT }
                when {
                    captive == true -> {
                        val statusText = status?.toString() ?: "?"
                        val text = getString(R.string.checks_captive_yes, statusText)
                        addRow(binding.linkList, R.string.checks_captive, text, Severity.FAIL)
                    }
                    captive == false -> addRow(
                        binding.linkList,
                        R.string.checks_captive,
                        getString(R.string.checks_captive_no),
                        Severity.OK,
                     )
                    captive == null -> addRow(binding.linkList, R.string.checks_captive, fallbackText(result, "captive"), Severity.WARN)
                }
                // The validated row is added only when the value is known; false is shown as FAIL.
                result.validated?.let {
                    addRow(binding.linkList, R.string.checks_validated, getString(if (it) R.string.checks_yes else R.string.checks_no), if (it) Severity.OK else Severity.FAIL)
                }
                addRow(binding.linkList, R.string.checks_mtu_interface, result.mtuIface?.toString() ?: getString(R.string.tech_none), Severity.NEUTRAL)
                // A missing path MTU falls back to helper text and is marked WARN, whereas a
                // missing interface MTU just shows the none label.
                addRow(binding.linkList, R.string.checks_mtu_path, mtu?.toString() ?: fallbackText(result, "mtu"), if (mtu == null) Severity.WARN else Severity.NEUTRAL)
                // Rows are animated only after a run completes, not on updates that arrive while
                // it is running.
                if (!state.running) {
                    // Fade and slide each row in, staggered by its position.
                    for (group in rows) {
                        // When system animations are off, alpha and translation are never touched,
                        // so rows stay fully visible at their final position.
                        if (!ValueAnimator.areAnimatorsEnabled()) continue
                        // The slide distance is 10 dp in pixels: at density 2.75 each row starts
                        // 27.5 px lower.
                        val shift = group.resources.displayMetrics.density * 10.0f
                        val childCount = group.childCount
                        for (index in 0 until childCount) {
                            val child = group.getChildAt(index)
                            child.alpha = 0.0f
                            child.translationY = shift
                            // The delay grows 45 ms per row within each list, so index 4 starts at
                            // 180 ms and settles at 440 ms; every list restarts its stagger at
                            // index 0.
                            child.animate().alpha(1.0f).translationY(0.0f).setStartDelay(index * 45L)
                                .setDuration(260L).setInterpolator(DecelerateInterpolator()).start()
                        }
                    }
                }
            }
        }
    }
}
