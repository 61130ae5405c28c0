/*
 * Runs one diagnostics pass in stages: network snapshot, address echoes, leak test and resolver
 * lookup, then captive check and path MTU. Each stage's start goes to the model's progress
 * callback. Every probe runs through part(), which turns an exception into a failure key instead
 * of ending the run, so a result is built even when most probes fail. Network work runs on the IO
 * dispatcher through a socket factory bound to the chosen network. invoke guards the run with the
 * model's running flag and stores the result with the network key read before the probes start.
 */
package w

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.SystemClock
import app.model.ConnectionSnapshot
import app.model.TransportType
import h0.ProbeState
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.util.concurrent.TimeUnit
import javax.net.SocketFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import l8.CountrySource
import name.dortalio.netmode.ui.ProbeRunner
import net.NetworkSocketFactory
import org.json.JSONArray
import org.json.JSONObject
import v8.ChecksUiState

/**
 * One diagnostics run on [network], or on the active network when it is null, after [offset]
 * milliseconds. Variant 1 is a run the user asked for; variant 2 only refreshes a result that was
 * stored for another network than the current one. One run at a time.
 */
class ChecksModelJob(
    private val model: ChecksModel,
    private val offset: Long,
    private val network: Network?,
    private val variant: Int
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        delay(offset)
        val stored = model.uiState.value.key
        // A refresh runs only when a result is stored and its key differs from the current
        // network; a run the user asked for skips this test.
        if (variant == 2 && (stored == null || model.keyStore.matches(stored))) return
        // A job that arrives while another one runs returns at once and leaves the stored result
        // as it is.
        if (model.state.value.running) return
        model.state.value = ChecksUiState(true)
        try {
            // The key is read before the probes, so the result is filed under the network seen at
            // the start, even if the connection changes during the run.
            val key = model.keyStore.current()
            model.uiState.value = StoredChecks(key, run())
        } finally {
            model.state.value = ChecksUiState(false)
        }
    }

    private suspend fun run(): ChecksResult {
        val app = model.host
        val settings = app.settings()
        val failures = mutableSetOf<String>()
        // Runs one probe; on any exception its key joins failures and the probe yields null.
        fun <T> part(key: String, block: () -> T): T? =
            runCatching(block).onFailure { failures.add(key) }.getOrNull()
        // The percent counts the states before this one: ordinal 0 reports 0, and integer division
        // rounds down.
        fun report(state: ProbeState) = model.progress?.invoke(state, state.ordinal * 100 / ProbeState.entries.size)

        report(ProbeState.NETWORK)
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        val active = network ?: connectivity.activeNetwork
        val connection = active?.let { withContext(Dispatchers.IO) { ConnectionSnapshot.read(app, connectivity, it) } }
        val link = connection?.link
        @Suppress("DEPRECATION")
        val vpnIdle = connection?.isVpn() != true && connectivity.allNetworks.any {
            connectivity.getNetworkCapabilities(it)?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true
        }
        // Without an active network the default factory is used, so the sockets are not bound to
        // any particular network.
        val sockets: SocketFactory = active?.let { NetworkSocketFactory(it, 2) } ?: SocketFactory.getDefault()
        val echo = settings.address("echo_url", "https://ipv4-internet.yandex.net/api/v0/ip")

        report(ProbeState.ADDRESSES)
        var started = SystemClock.elapsedRealtime()
        // The three address probes run one after another inside a single IO block.
        val (probe, ipv4, ipv6) = withContext(Dispatchers.IO) {
            Triple(
                part("foreign") {
                    val json = JSONObject(fetch(sockets, settings.address("ipinfo_url", "https://ipinfo.io/json")).second)
                    IpInfo(json.getString("ip"), json.optString("country").ifEmpty { null }, json.optString("org").ifEmpty { null }, CountrySource.IPINFO)
                },
                part("ipv4_path") { timed { address(fetch(sockets, echo, Inet4Address::class.java).second) } },
                part("ipv6_path") {
                    timed { address(fetch(sockets, settings.address("echo6_url", "https://ipv6-internet.yandex.net/api/v0/ip"), Inet6Address::class.java).second) }
                }
            )
        }
        // linkMs starts with the time of the address stage and later gains the time of the link
        // stage.
        var linkMs = SystemClock.elapsedRealtime() - started
        // A null here means part already recorded ipv4_path or ipv6_path; these lines add a second
        // key for the same failure.
        if (ipv4 == null) failures.add("russian")
        if (ipv6 == null) failures.add("ipv6")

        report(ProbeState.DNS)
        started = SystemClock.elapsedRealtime()
        val (leak, akamai) = withContext(Dispatchers.IO) {
            part("leak") { leakTest(sockets, settings.address("leak_url", "https://bash.ws")) } to
                part("akamai") { InetAddress.getByName(settings.address("whoami_name", "whoami.akamai.net")).hostAddress }
        }
        // dnsMs covers both the leak test and the resolver lookup.
        val dnsMs = SystemClock.elapsedRealtime() - started

        report(ProbeState.LINK)
        started = SystemClock.elapsedRealtime()
        val (status, mtuPath) = withContext(Dispatchers.IO) {
            // The MTU search pings the host of the IPv4 echo URL and starts from the interface
            // MTU, or from 1500 when the link is unknown.
            part("captive") { fetch(sockets, settings.address("captive_url", "http://connectivitycheck.gstatic.com/generate_204")).first } to
                part("mtu") { pathMtu(URI(echo).host, link?.mtu ?: 1500) }
        }
        linkMs += SystemClock.elapsedRealtime() - started

        // The arguments follow the constructor's order: ipv4.first is the echoed address, each
        // .second is a path time in ms, and ipv6Servers keeps only the DNS servers written with a
        // colon.
        return ChecksResult(
            System.currentTimeMillis(), dnsMs, linkMs, failures,
            connection?.transport ?: TransportType.NONE,
            connection?.vpnApp,
            connection?.takeIf { it.isVpn() }?.displayTransport(),
            vpnIdle,
            probe,
            ipv4?.first,
            leak,
            akamai,
            link?.dnsServers.orEmpty(),
            link?.privateDns,
            ipv4?.second,
            ipv6?.second,
            ipv6?.first,
            link?.dnsServers.orEmpty().filter { it.contains(':') },
            mtuPath,
            link?.mtu,
            status,
            link?.captivePortal,
            link?.validated
        )
    }

    private fun <T> timed(block: () -> T): Pair<T, Long> {
        val started = SystemClock.elapsedRealtime()
        // elapsedRealtime is monotonic, so wall-clock changes don't distort the measured duration.
        return block() to SystemClock.elapsedRealtime() - started
    }

    /** An address echo answers with the caller's address, bare or as a JSON string. */
    private fun address(body: String) = body.trim().trim('"').also { InetAddress.getByName(it) }

    /**
     * The leak test: the service hands out an id, this device looks up names under it, and the
     * service lists who asked (the resolvers) and who fetched (the client).
     */
    private fun leakTest(sockets: SocketFactory, base: String): LeakReport {
        // The id is the body of base/id with whitespace trimmed; both the lookups and the results
        // query use it.
        val id = fetch(sockets, "$base/id").second.trim()
        val domain = URI(base).host
        // Looks up ten names, 0 through 9, under the id. Lookup failures are ignored, because the
        // names only have to be queried for the service to see the resolvers.
        repeat(10) { runCatching { InetAddress.getAllByName("$it.$id.$domain") } }
        val entries = JSONArray(fetch(sockets, "$base/dnsleak/test/$id?json").second)
        val all = (0 until entries.length()).map { entries.getJSONObject(it) }
        fun entry(json: JSONObject) =
            LeakEntry(json.getString("ip"), json.optString("country").ifEmpty { null }, json.optString("asn").ifEmpty { null })
        // The first entry of type ip becomes the client, every entry of type dns becomes a
        // resolver, and entries of other types are dropped.
        return LeakReport(all.firstOrNull { it.optString("type") == "ip" }?.let(::entry), all.filter { it.optString("type") == "dns" }.map(::entry))
    }

    /** The largest packet that passes unfragmented, by ping with the don't-fragment bit. */
    private fun pathMtu(host: String, interfaceMtu: Int): Int {
        // Sends one ping with fragmentation forbidden and reads its output to the end. It counts
        // as passed only if ping exits with 0 within 5 seconds.
        fun passes(payload: Int) = ProcessBuilder("ping", "-c", "1", "-W", "1", "-M", "do", "-s", payload.toString(), host)
            .redirectErrorStream(true).start().run { inputStream.readBytes(); waitFor(5, TimeUnit.SECONDS) && exitValue() == 0 }
        // The -s size leaves out the 20-byte IPv4 header and the 8-byte ICMP header, hence the 28
        // subtracted here and added back at the end; a payload of 548 must pass before the search
        // begins.
        var low = 548
        var high = interfaceMtu - 28
        // If even the smallest payload gets no answer, check throws and the mtu part is marked
        // failed.
        check(passes(low)) { "no answer from $host" }
        while (low < high) {
            // Rounding up keeps the loop moving: with low 548 and high 549 the middle is 549, so
            // either low or high changes on each pass. For an interface MTU of 1500 the search
            // spans 548..1472 and returns 1500 when every size passes.
            val middle = (low + high + 1) / 2
            if (passes(middle)) low = middle else high = middle - 1
        }
        return low + 28
    }

    companion object {
        /**
         * GET over HTTP/1.0, so the body ends with the connection; [family] picks IPv4 or IPv6.
         * Gives the status and the body.
         */
        fun fetch(sockets: SocketFactory, url: String, family: Class<out InetAddress>? = null): Pair<Int, String> {
            val uri = URI(url)
            val port = ProbeRunner.portOf(uri)
            // first throws when the host has no address of the requested family, which fails the
            // IPv4 or IPv6 path probe.
            val address = InetAddress.getAllByName(uri.host).first { family == null || family.isInstance(it) }
            return sockets.createSocket().use { socket ->
                socket.connect(InetSocketAddress(address, port), ProbeRunner.TIMEOUT_MS)
                // The timeout applies to each read after connecting, not to the whole exchange.
                socket.soTimeout = ProbeRunner.TIMEOUT_MS
                val stream = if (uri.scheme == "https") ProbeRunner.tls(socket, uri.host, port) else socket
                val code = ProbeRunner.exchange(stream, "GET ${ProbeRunner.pathOf(uri)} HTTP/1.0", uri.rawAuthority, null)
                // readBytes blocks until the server closes the connection, and the bytes are then
                // decoded as UTF-8.
                code to stream.getInputStream().readBytes().decodeToString()
            }
        }
    }
}
