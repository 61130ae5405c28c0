/*
 * Unit tests for how NetMode.derive picks a mode from two device flags, an optional connection and
 * the tier scores.
 */
package app.model

import org.junit.Assert.assertEquals
import org.junit.Test

class NetModeTest {
    private val wifi = ConnectionSnapshot(TransportType.WIFI, null, null, null, null, null)

    /**
     * Gives each of the five tiers a score of 2 of 3 when it is named and 1 of 3 otherwise.
     */
    private fun passing(vararg names: String) =
        listOf("gov", "whitelist", "national", "foreign", "blocked").map { TierScore(it, if (it in names) 2 else 1, 3) }

    @Test
    fun deviceStateDecidesWithoutAConnection() {
        assertEquals(NetMode.AIRPLANE, NetMode.derive(true, true, null, emptyList()))
        assertEquals(NetMode.RADIOS_OFF, NetMode.derive(false, true, null, emptyList()))
        assertEquals(NetMode.NO_NETWORK, NetMode.derive(false, false, null, emptyList()))
        // The captive link decides the mode even though the foreign and blocked tiers pass.
        val captive = wifi.copy(link = LinkSnapshot(null, emptyList(), emptyList(), null, null, false, true, null, null, null))
        assertEquals(NetMode.CAPTIVE_PORTAL, NetMode.derive(false, false, captive, passing("foreign", "blocked")))
    }

    @Test
    fun widestPassedTierDecidesWithAConnection() {
        // With a connection, the set of passing tiers picks the mode: no passing tier gives
        // BLACKOUT, and a tier outside the five gives UNKNOWN.
        assertEquals(NetMode.BLACKOUT, NetMode.derive(false, false, wifi, passing()))
        assertEquals(NetMode.OPEN, NetMode.derive(false, false, wifi, passing("gov", "foreign", "blocked")))
        assertEquals(NetMode.FILTERED, NetMode.derive(false, false, wifi, passing("national", "foreign")))
        assertEquals(NetMode.NATIONAL, NetMode.derive(false, false, wifi, passing("gov", "national")))
        assertEquals(NetMode.WHITELIST, NetMode.derive(false, false, wifi, passing("gov", "whitelist")))
        assertEquals(NetMode.GOV_ONLY, NetMode.derive(false, false, wifi, passing("gov")))
        assertEquals(NetMode.UNKNOWN, NetMode.derive(false, false, wifi, listOf(TierScore("other", 1, 1))))
    }
}
