package app.model

import android.net.NetworkCapabilities

enum class TransportType {
    NONE, WIFI, CELLULAR, ETHERNET, BLUETOOTH, USB, VPN, OTHER;

    companion object {
        /** An unknown stored name reads as OTHER, so this never gives null. */
        fun fromKey(key: String): TransportType = entries.firstOrNull { it.name == key } ?: OTHER

        /** VPN first, since a VPN network also carries the transport it runs over. */
        fun of(caps: NetworkCapabilities?): TransportType = when {
            caps == null -> NONE
            caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN) -> VPN
            else -> underlying(caps)
        }

        fun underlying(caps: NetworkCapabilities): TransportType = when {
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> WIFI
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> CELLULAR
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> ETHERNET
            caps.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH) -> BLUETOOTH
            caps.hasTransport(NetworkCapabilities.TRANSPORT_USB) -> USB
            else -> OTHER
        }
    }
}
