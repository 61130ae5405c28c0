// Stand-in for the diagnostics' web services, for tests on this machine: one local HTTP server in
// place of the IP information service (/json), the address echo (/ip), the DNS leak test (/id and
// /dnsleak/test/ID) and the captive-portal check (/generate_204). It answers from the caller's
// address, a small country table and the resolvers this machine is set up with.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicInteger

/**
 * Serves every path from one loopback server on a free port, which base reports. Answers are built
 * per request from the caller's address and the countries map, with org always "Loopback", asn
 * always empty and /id counting up from 1 for each instance.
 */
class ServiceStubs(private val countries: Map<String, String>) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val ids = AtomicInteger()
    val base get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/json") { reply(it, 200, """{"ip":"${caller(it)}","country":"${countries[caller(it)].orEmpty()}","org":"Loopback"}""") }
        server.createContext("/ip") { reply(it, 200, caller(it)) }
        server.createContext("/id") { reply(it, 200, ids.incrementAndGet().toString()) }
        server.createContext("/dnsleak/test/") { exchange ->
            val resolvers = File("/etc/resolv.conf").readLines().filter { it.startsWith("nameserver") }.map { it.substringAfter(' ').trim() }
            val entries = listOf(entry(caller(exchange), "ip")) + resolvers.map { entry(it, "dns") }
            reply(exchange, 200, entries.joinToString(",", "[", "]"))
        }
        server.createContext("/generate_204") { reply(it, 204, "") }
        server.start()
    }

    private fun caller(exchange: HttpExchange) = exchange.remoteAddress.address.hostAddress

    private fun entry(ip: String, type: String) = """{"ip":"$ip","country":"${countries[ip].orEmpty()}","asn":"","type":"$type"}"""

    private fun reply(exchange: HttpExchange, status: Int, body: String) {
        val bytes = body.toByteArray()
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    override fun close() = server.stop(0)
}
