/*
 * Measures whether the baseline targets answer, either directly over a plain socket or through a
 * user-entered HTTP or SOCKS5 proxy, speaking just enough HTTP/1.1, TLS and SOCKS5 by hand to read
 * one status line. runThrough reaches the proxy with sockets from a ProbeSource, tunnels or
 * forwards the request, and folds every outcome into a ProbeError. probeDirect times each phase
 * with a running lap clock and folds failures into a ProbeOutcome. Both stop any connect or single
 * read after TIMEOUT_MS.
 */
package name.dortalio.netmode.ui

import android.content.Context
import android.os.SystemClock
import android.util.Base64
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.IOException
import java.io.InputStream
import java.net.ConnectException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ProtocolException
import java.net.Socket
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.URI
import java.net.UnknownHostException
import java.security.GeneralSecurityException
import javax.net.SocketFactory
import javax.net.ssl.SSLException
import javax.net.ssl.SSLHandshakeException
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import model.Baseline
import model.ProbeOutcome
import model.ProbePhases
import model.ProbeTarget
import probe.ProbeError
import probe.ProbeResult
import probe.ProbeSource
import probe.ProxyType
import proxy.ManualProxySettings

/** Probes the baseline targets, directly for the mode check or through a manual proxy. */
class ProbeRunner(private val context: Context) {

    /**
     * Loaded on first use and kept for the runner's life.
     */
    val baseline by lazy { Baseline.load(context) }

    /** Probes the first baseline target through the proxy, on the default network. */
    suspend fun runBasic(settings: ManualProxySettings): ProbeResult =
        runThrough(settings, baseline.targets.first(), ProbeSource(SocketFactory.getDefault()))

    /**
     * Asks the proxy for [target]: an HTTP proxy gets the absolute URL, or CONNECT for https; a
     * SOCKS5 proxy gets the name to resolve itself. Every failure becomes a ProbeError.
     */
    suspend fun runThrough(settings: ManualProxySettings, target: ProbeTarget, source: ProbeSource): ProbeResult =
        withContext(Dispatchers.IO) {
            // Timed from inside the IO context, so elapsedMs covers failed probes too.
            val started = SystemClock.elapsedRealtime()
            // Stays 0 when no HTTP answer came back, and keeps the CONNECT answer if a later step
            // fails; for example, 200 followed by a TLS error.
            var code = 0
            val error = try {
                val uri = URI(target.address)
                val https = uri.scheme == "https"
                val port = portOf(uri)
                // Only a non-empty user yields the header. A null password is sent as empty, so
                // user a with no password encodes a: in Base64 without line breaks.
                val auth = settings.user?.takeIf { it.isNotEmpty() }?.let {
                    "Basic " + Base64.encodeToString("$it:${settings.password.orEmpty()}".toByteArray(), Base64.NO_WRAP)
                }
                // Taking the socket from source keeps the proxy connection on that source's
                // network; use closes it however the block ends.
                source.factory.createSocket().use { socket ->
                    socket.soTimeout = TIMEOUT_MS
                    // Connects to the proxy, never to the target.
                    socket.connect(InetSocketAddress(settings.host, settings.port), TIMEOUT_MS)
                    val viaHttp = settings.type == ProxyType.HTTP
                    // Only an HTTP proxy asked for an https target needs a tunnel; a plain http
                    // target goes as one absolute-URL request.
                    if (viaHttp && https) {
                        code = exchange(socket, "CONNECT ${uri.host}:$port HTTP/1.1", "${uri.host}:$port", auth)
                        // A 407 means the proxy wants other credentials; any other non-2xx CONNECT
                        // answer, such as 403, is the proxy refusing.
                        if (code == 407) throw ProxyFailure(ProbeError.AUTH)
                        if (code !in 200..299) throw ProxyFailure(ProbeError.PROXY)
                    }
                    // Any type other than HTTP is spoken to as SOCKS5, and the proxy is given the
                    // host name.
                    if (!viaHttp) socks5(socket, settings, uri.host, port)
                    // TLS runs end to end with the target over the tunnel, so the proxy only
                    // relays encrypted bytes.
                    val stream = if (https) tls(socket, uri.host, port) else socket
                    // Only the absolute-URL request to an HTTP proxy carries Proxy-Authorization;
                    // requests inside a tunnel go in origin form without it.
                    code = if (viaHttp && !https) exchange(stream, "GET ${target.address} HTTP/1.1", uri.host, auth)
                        else exchange(stream, "GET ${pathOf(uri)} HTTP/1.1", uri.host, null)
                    // Some HTTP proxies answer wrong credentials with 401 rather than 407.
                    when {
                        // Inside a tunnel, a 401 comes from the target and so falls through to
                        // HTTP.
                        code == 407 || (viaHttp && !https && auth != null && code == 401) -> ProbeError.AUTH
                        // On a forwarded request, 502 and 504 are the proxy failing to reach the
                        // target; through a tunnel, the same codes count as HTTP.
                        viaHttp && !https && (code == 502 || code == 504) -> ProbeError.PROXY
                        // Anything below 400, redirects included, is success and leaves the error
                        // null.
                        code >= 400 -> ProbeError.HTTP
                        else -> null
                    }
                }
            } catch (e: Exception) {
                // Every exception, including one thrown before any socket exists, such as a
                // malformed address, becomes a ProbeError here.
                proxyError(e)
            }
            ProbeResult(error, code, SystemClock.elapsedRealtime() - started)
        }

    /** Probes [target] directly, timing the name lookup, the connect, TLS and the answer. */
    suspend fun probeDirect(target: ProbeTarget): model.ProbeResult = withContext(Dispatchers.IO) {
        val started = SystemClock.elapsedRealtime()
        var mark = started
        // lap returns the milliseconds since the previous lap and moves the mark. For example,
        // start 1000 and lookup done 1040 give dnsMs 40; connect done 1100 then gives connectMs
        // 60.
        fun lap() = SystemClock.elapsedRealtime().let { now -> (now - mark).also { mark = now } }
        // A phase never reached stays null, so a failed lookup leaves the connect and TLS times
        // null.
        var dnsMs: Long? = null
        var connectMs: Long? = null
        var tlsMs: Long? = null
        var tls: String? = null
        var status: Int? = null
        var detail: String? = null
        val outcome = try {
            val uri = URI(target.address)
            // Only the first resolved address is tried. A failed lookup throws
            // UnknownHostException, which outcomeOf reads as DNS_BLOCKED.
            val address = InetAddress.getAllByName(uri.host).first()
            dnsMs = lap()
            // A plain Socket rather than a ProbeSource factory, so this probe picks no network
            // itself.
            Socket().use { socket ->
                socket.connect(InetSocketAddress(address, portOf(uri)), TIMEOUT_MS)
                // The read timeout is set after connect, which has its own TIMEOUT_MS limit.
                socket.soTimeout = TIMEOUT_MS
                connectMs = lap()
                // For http the lap clock skips TLS, leaving tlsMs and tls null.
                val stream = if (uri.scheme != "https") socket else {
                    // A reset during the handshake is the TLS phase failing, not the connection.
                    try {
                        tls(socket, uri.host, portOf(uri))
                    } catch (e: SocketException) {
                        // Wrapping it as SSLException makes outcomeOf report TLS_RESET; a bare
                        // SocketException would get ERROR.
                        throw SSLException(e)
                    }.also { tlsMs = lap(); tls = it.session.protocol }
                }
                // Set only when a full status line was read; a non-HTTP answer throws
                // ProtocolException and leaves it null.
                status = exchange(stream, "GET ${pathOf(uri)} HTTP/1.1", uri.host, null)
            }
            // Any 2xx or 3xx, such as 301, counts as reachable; 404 or 500 is UNEXPECTED_RESPONSE.
            if (status in 200..399) ProbeOutcome.REACHABLE else ProbeOutcome.UNEXPECTED_RESPONSE
        } catch (e: Exception) {
            // Keeps the exception's class and message for the result.
            detail = e.toString()
            outcomeOf(e)
        }
        // Total time runs from the start, so it also covers phases that failed.
        model.ProbeResult(target, outcome, status, tls, ProbePhases(dnsMs, connectMs, tlsMs), SystemClock.elapsedRealtime() - started, detail)
    }

    /**
     * Runs the SOCKS5 greeting, the optional login and a CONNECT by host name on an already
     * connected socket, leaving the stream at the first tunnelled byte. Reads use readFully, so a
     * proxy that closes early throws EOFException, which proxyError turns into UNKNOWN.
     */
    private fun socks5(socket: Socket, settings: ManualProxySettings, host: String, port: Int) {
        val out = socket.getOutputStream()
        val input = DataInputStream(socket.getInputStream())
        val user = settings.user.orEmpty().toByteArray()
        val password = settings.password.orEmpty().toByteArray()
        // Offers username/password only when a user is given.
        out.write(if (user.isEmpty()) byteArrayOf(5, 1, 0) else byteArrayOf(5, 2, 0, 2))
        // The reply is the version, then the method the proxy chose.
        val reply = ByteArray(2).also { input.readFully(it) }
        if (reply[0].toInt() != 5) throw ProxyFailure(ProbeError.PROXY)
        when (reply[1].toInt()) {
            // When no authentication is chosen, the credentials, if any, are not sent.
            0 -> Unit
            2 -> {
                // The login is version 1, then the user and the password, each prefixed by its
                // length in one byte.
                out.write(byteArrayOf(1, user.size.toByte()) + user + byteArrayOf(password.size.toByte()) + password)
                // Reuses reply for the two-byte login answer; a non-zero status means the
                // credentials were refused.
                input.readFully(reply)
                if (reply[1].toInt() != 0) throw ProxyFailure(ProbeError.AUTH)
            }
            // 0xFF: the proxy accepts none of the offered methods, so it wants credentials.
            else -> throw ProxyFailure(ProbeError.AUTH)
        }
        val name = host.toByteArray()
        // CONNECT with address type 3 sends the name for the proxy to resolve. The port goes high
        // byte first, so 443 is sent as 1, 187.
        out.write(byteArrayOf(5, 1, 0, 3, name.size.toByte()) + name + byteArrayOf((port shr 8).toByte(), port.toByte()))
        // The reply head is the version, the reply code, a reserved byte and the type of the bound
        // address that follows.
        val head = ByteArray(4).also { input.readFully(it) }
        if (head[1].toInt() != 0) throw ProxyFailure(socksError(head[1].toInt()))
        // The bound address is 4 bytes for type 1 and 16 for type 4; for type 3 it is one length
        // byte, then that many bytes.
        val addressLength = when (head[3].toInt()) {
            1 -> 4
            4 -> 16
            3 -> input.readUnsignedByte()
            else -> throw ProxyFailure(ProbeError.PROXY)
        }
        // The bound address and its two-byte port are read and dropped, so the next byte comes
        // from the target.
        input.readFully(ByteArray(addressLength + 2))
    }

    companion object {
        /**
         * Applied to connects and, through soTimeout, to each blocking read, so a probe with
         * several reads can take longer than 8 seconds in all.
         */
        const val TIMEOUT_MS = 8_000

        fun portOf(uri: URI) = if (uri.port > 0) uri.port else if (uri.scheme == "https") 443 else 80

        fun pathOf(uri: URI) = (uri.rawPath ?: "").ifEmpty { "/" } + (uri.rawQuery?.let { "?$it" } ?: "")

        /**
         * Layers TLS over the connected socket with autoClose false, so the underlying socket is
         * closed by its own use block. The handshake runs at once, so its failures surface here
         * and not at the first write.
         */
        fun tls(socket: Socket, host: String, port: Int): SSLSocket =
            ((SSLSocketFactory.getDefault() as SSLSocketFactory).createSocket(socket, host, port, false) as SSLSocket)
                .apply { startHandshake() }

        /**
         * Sends one request with its headers and reads the status line and headers of the answer;
         * the body, if any, is left in the stream. An answer that is not HTTP throws
         * ProtocolException.
         */
        fun exchange(socket: Socket, requestLine: String, host: String, proxyAuth: String?): Int {
            // Connection: close asks for a single answer on this connection, and the final blank
            // line ends the headers.
            val request = buildString {
                append("$requestLine\r\nHost: $host\r\nUser-Agent: NetMode\r\nAccept: */*\r\nConnection: close\r\n")
                proxyAuth?.let { append("Proxy-Authorization: $it\r\n") }
                append("\r\n")
            }
            // toByteArray encodes in UTF-8; the request is flushed before any read.
            socket.getOutputStream().apply { write(request.toByteArray()); flush() }
            val input = socket.getInputStream()
            val status = readLine(input)
            // Accepts HTTP/1.0 or HTTP/1.1, then a space and three digits; for example, HTTP/1.1
            // 204 No Content gives 204.
            val code = Regex("^HTTP/1\\.[01] (\\d{3})").find(status)?.groupValues?.get(1)?.toInt()
                ?: throw ProtocolException("Not an HTTP answer: $status")
            // Headers are skipped up to the blank line, or to the end of the stream, where
            // readLine returns an empty string.
            while (readLine(input).isNotEmpty()) Unit
            return code
        }

        /**
         * Reads one byte at a time with no buffer, so after a CONNECT answer the TLS handshake
         * finds the stream untouched. CR bytes are dropped wherever they occur, LF or end of
         * stream ends the line, and ISO-8859-1 maps each byte to one character.
         */
        private fun readLine(input: InputStream): String {
            val line = ByteArrayOutputStream()
            while (true) {
                val b = input.read()
                if (b == -1 || b == '\n'.code) break
                if (b != '\r'.code) line.write(b)
            }
            return line.toString(Charsets.ISO_8859_1.name())
        }

        /** SOCKS5 reply codes: 3 and 5 are the target refusing or unreachable, 4 its name failing. */
        fun socksError(reply: Int) = when (reply) {
            3, 5 -> ProbeError.CONNECT
            4 -> ProbeError.DNS
            // Code 6 maps to TIMEOUT; every other non-zero code maps to PROXY.
            6 -> ProbeError.TIMEOUT
            else -> ProbeError.PROXY
        }

        /**
         * The first matching branch wins, and ProxyFailure comes first so the error it carries is
         * kept. A plain SocketException or a ProtocolException falls through to UNKNOWN.
         */
        fun proxyError(e: Exception): ProbeError = when (e) {
            is ProxyFailure -> e.error
            is UnknownHostException -> ProbeError.DNS
            is ConnectException -> ProbeError.CONNECT
            is SocketTimeoutException -> ProbeError.TIMEOUT
            is SSLException -> ProbeError.TLS
            else -> ProbeError.UNKNOWN
        }

        /** A handshake that fails on the certificate is untrusted; any other TLS failure a reset. */
        fun outcomeOf(e: Exception): ProbeOutcome = when (e) {
            is UnknownHostException -> ProbeOutcome.DNS_BLOCKED
            is ConnectException -> ProbeOutcome.CONNECT_REFUSED
            is SocketTimeoutException -> ProbeOutcome.TIMEOUT
            is SSLHandshakeException ->
                if (generateSequence<Throwable>(e) { it.cause }.any { it is GeneralSecurityException })
                    // The cause chain is walked starting from e itself, so a CertificateException
                    // anywhere in it, being a GeneralSecurityException, makes the result
                    // untrusted.
                    ProbeOutcome.TLS_UNTRUSTED else ProbeOutcome.TLS_RESET
            is SSLException -> ProbeOutcome.TLS_RESET
            is ProtocolException -> ProbeOutcome.UNEXPECTED_RESPONSE
            else -> ProbeOutcome.ERROR
        }
    }

    /**
     * An IOException that carries its ProbeError and uses the error's name as its message. It is
     * thrown inside runThrough's try and turned back into that error by proxyError.
     */
    class ProxyFailure(val error: ProbeError) : IOException(error.name)
}
