/*
 * Supplies sockets that are tagged for traffic statistics and bound to one Network before any
 * connect. Every overload goes through createSocket(), then binds locally if asked and connects
 * without a timeout. Callers that want a timeout take the no-argument form and connect themselves.
 */
package net

import android.net.Network
import android.net.TrafficStats
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import javax.net.SocketFactory

/** Makes sockets bound to [network] and tagged with [tag] in the traffic statistics. */
class NetworkSocketFactory(private val network: Network, private val tag: Int) : SocketFactory() {

    override fun createSocket(): Socket {
        val socket = Socket()
        // tagSocket applies the calling thread's current tag, so the thread tag is set first; it
        // stays set on that thread afterwards.
        TrafficStats.setThreadStatsTag(tag)
        TrafficStats.tagSocket(socket)
        // Binding must happen while the socket is unconnected, which is why it comes before every
        // connect below.
        network.bindSocket(socket)
        return socket
    }

    override fun createSocket(host: String, port: Int): Socket =
        createSocket().apply { connect(InetSocketAddress(host, port)) }

    override fun createSocket(host: String, port: Int, localHost: InetAddress?, localPort: Int): Socket =
        createSocket().apply { bind(InetSocketAddress(localHost, localPort)); connect(InetSocketAddress(host, port)) }

    override fun createSocket(host: InetAddress, port: Int): Socket =
        createSocket().apply { connect(InetSocketAddress(host, port)) }

    override fun createSocket(address: InetAddress, port: Int, localAddress: InetAddress?, localPort: Int): Socket =
        createSocket().apply { bind(InetSocketAddress(localAddress, localPort)); connect(InetSocketAddress(address, port)) }
}
