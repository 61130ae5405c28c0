package app.model

/** What the network lets through, as stored under its name in the journal. */
enum class NetMode {
    CHECKING, NO_NETWORK, AIRPLANE, RADIOS_OFF, CAPTIVE_PORTAL, BLACKOUT, GOV_ONLY, WHITELIST, NATIONAL, FILTERED, OPEN, UNKNOWN;

    companion object {
        fun fromKey(key: String): NetMode? = entries.firstOrNull { it.name == key }

        /**
         * Without a connection the device state decides. With one, a captive portal wins, then the
         * widest tier that passed: blocked and foreign sites give OPEN, foreign only FILTERED, and
         * so down to government sites; nothing passed is a BLACKOUT.
         */
        fun derive(airplane: Boolean, radiosOff: Boolean, connection: ConnectionSnapshot?, tiers: List<TierScore>): NetMode {
            if (connection == null) return if (airplane) AIRPLANE else if (radiosOff) RADIOS_OFF else NO_NETWORK
            if (connection.link?.captivePortal == true) return CAPTIVE_PORTAL
            val passed = tiers.filter { it.isPassed() }.map { it.name }.toSet()
            return when {
                passed.isEmpty() -> BLACKOUT
                "foreign" in passed && "blocked" in passed -> OPEN
                "foreign" in passed -> FILTERED
                "national" in passed -> NATIONAL
                "whitelist" in passed -> WHITELIST
                "gov" in passed -> GOV_ONLY
                else -> UNKNOWN
            }
        }
    }
}
