/*
 * Helpers for Robolectric tests: polling the main looper, picking free ports, a loopback HTTP
 * origin, writing settings and starting external servers.
 */
package name.dortalio.netmode

import android.content.Context
import android.os.Looper
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until [done], for at most 30 seconds. */
fun waitFor(done: () -> Boolean) {
    // Each pass idles the main looper so posted work runs, then checks done; after 30 seconds one
    // last check must pass.
    val until = System.currentTimeMillis() + 30_000
    while (System.currentTimeMillis() < until) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        Thread.sleep(20)
    }
    assertTrue("timed out", done())
}

/**
 * Binding port 0 lets the system choose a free port, which is released before it is returned.
 */
fun freePort() = ServerSocket(0).use { it.localPort }

/** A server on loopback that answers every GET with [status]. */
fun origin(status: Int = 204): HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
    // A response length of -1 sends the headers with no body.
    createContext("/") { it.sendResponseHeaders(status, -1); it.close() }
    start()
}

fun setting(context: Context, key: String, value: String) =
    context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString(key, value).commit()

/** Starts a program that listens on [port] and waits until it accepts connections. */
fun startServer(port: Int, vararg command: String): Process {
    val process = ProcessBuilder(*command).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
    // Polls until a TCP connection to the port succeeds.
    waitFor { runCatching { Socket("127.0.0.1", port).close() }.isSuccess }
    return process
}
