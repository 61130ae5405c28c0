package labels

import app.model.NetMode
import app.model.TransportType
import name.dortalio.netmode.app.R

object ModeLabels {
    fun labelRes(mode: NetMode) = when (mode) {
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

    fun detailRes(transport: TransportType) = when (transport) {
        TransportType.NONE -> R.string.transport_none
        TransportType.WIFI -> R.string.transport_wifi
        TransportType.CELLULAR -> R.string.transport_cellular
        TransportType.ETHERNET -> R.string.transport_ethernet
        TransportType.BLUETOOTH -> R.string.transport_bluetooth
        TransportType.USB -> R.string.transport_usb
        TransportType.VPN -> R.string.transport_vpn
        TransportType.OTHER -> R.string.transport_other
    }
}
