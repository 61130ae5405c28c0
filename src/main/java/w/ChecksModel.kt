/*
 * Keeps the diagnostics state at app level: a running flag, the last result paired with the key of
 * the network it was found on, and a key store that tells whether that network is still the
 * current one. A run sets the flag, reports each stage through the optional progress callback
 * while a screen listens, and replaces the stored pair when it finishes.
 */
package w

import android.content.Context
import app.model.ConnectionSnapshot
import app.model.TransportType
import h0.ProbeState
import kotlinx.coroutines.flow.MutableStateFlow
import l8.CountrySource
import name.dortalio.netmode.NetModeApp
import v8.ChecksUiState

/** The diagnostics state, kept by the app so that a run outlives its screen. */
class ChecksModel(val host: NetModeApp) {
    val state = MutableStateFlow(ChecksUiState(false))
    /**
     * Starts empty and is replaced as a whole pair, so the key names the network that result was
     * found on.
     */
    val uiState = MutableStateFlow(StoredChecks(null, null))
    val keyStore = NetworkKeyStore(host)

    /** Told of each part as the run reaches it; set while the screen is open. */
    var progress: ((ProbeState, Int) -> Any?)? = null
}

/** The last result and the key of the network it was found on. */
data class StoredChecks(val key: String?, val result: ChecksResult?)

class NetworkKeyStore(private val context: Context) {
    /**
     * With no connection the key is the name NONE, so every unconnected state shares a single key.
     */
    fun current(): String = ConnectionSnapshot.read(context)?.key() ?: TransportType.NONE.name

    fun matches(key: String?) = key == current()
}

/** What one diagnostics run found; failures holds the keys of the parts that failed. */
data class ChecksResult(
    val timestamp: Long,
    val dnsMs: Long,
    val linkMs: Long,
    val failures: Set<String>,
    val transport: TransportType,
    val vpnName: String?,
    val vpnTransport: TransportType?,
    val vpnIdle: Boolean,
    val probe: IpInfo?,
    val ip: String?,
    val leak: LeakReport?,
    val akamai: String?,
    val dnsServers: List<String>,
    val privateDns: String?,
    val ipv4Path: Long?,
    val ipv6Path: Long?,
    val ipv6: String?,
    val ipv6Servers: List<String>,
    val mtuPath: Int?,
    val mtuIface: Int?,
    val statusCode: Int?,
    val captivePortal: Boolean?,
    val validated: Boolean?
)

/** The foreign-side view of this device's address. */
data class IpInfo(val ip: String, val countryCode: String?, val org: String?, val source: CountrySource)

data class LeakReport(val client: LeakEntry?, val resolvers: List<LeakEntry>)

data class LeakEntry(val ip: String, val countryCode: String?, val detail: String?)
