package l8

/** Who placed an address in a country. */
enum class CountrySource(val label: String) { BASH_WS("bash.ws"), IPINFO("ipinfo.io") }

/** The leak test and the IP service place the same address in different countries. */
data class GeoConflict(val ip: String, val leakCode: String, val probeCode: String, val source: CountrySource)

enum class Ipv6Status { WORKS, LOCAL_ONLY, ABSENT }

enum class RoutingMode { SINGLE, SPLIT, UNKNOWN }
