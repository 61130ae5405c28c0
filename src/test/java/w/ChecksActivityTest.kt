/*
 * Tests for the diagnostics screen and for leak classification. The first test runs a whole check
 * against local service stubs and reads the stored result from the app's checks model. The second
 * test feeds hand-built results to LeakAnalyzer.classify.
 */
package w

import app.model.TransportType
import f5.LeakAnalyzer
import l8.CountrySource
import name.dortalio.netmode.NetModeApp
import name.dortalio.netmode.freePort
import name.dortalio.netmode.setting
import name.dortalio.netmode.ui.ChecksActivity
import name.dortalio.netmode.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.ServiceStubs

@RunWith(RobolectricTestRunner::class)
class ChecksActivityTest {
    @Test
    fun runFillsTheThreeListsAndStoresTheResultForThisNetwork() {
        val app = RuntimeEnvironment.getApplication() as NetModeApp
        ServiceStubs(mapOf("127.0.0.1" to "RU")).use { stubs ->
            setting(app, "ipinfo_url", "${stubs.base}/json")
            setting(app, "echo_url", "${stubs.base}/ip")
            // The IPv6 echo targets a port with no listener, so ipv6_path fails and ipv6 is added
            // too.
            setting(app, "echo6_url", "http://[::1]:${freePort()}/ip")
            setting(app, "leak_url", stubs.base)
            setting(app, "captive_url", "${stubs.base}/generate_204")
            setting(app, "whoami_name", "localhost")
            val activity = Robolectric.buildActivity(ChecksActivity::class.java).setup().get()
            activity.binding.runButton.performClick()
            val model = app.checksState.value
            waitFor { model.uiState.value.result != null && activity.binding.runButton.isEnabled }

            val stored = model.uiState.value
            // The result is filed under the key of the current network.
            assertTrue(model.keyStore.matches(stored.key))
            val result = stored.result!!
            assertEquals(IpInfo("127.0.0.1", "RU", "Loopback", CountrySource.IPINFO), result.probe)
            assertEquals("127.0.0.1", result.ip)
            assertEquals(LeakEntry("127.0.0.1", "RU", null), result.leak?.client)
            assertEquals("127.0.0.1", result.akamai)
            assertEquals(204, result.statusCode)
            assertTrue(result.failures.containsAll(listOf("ipv6_path", "ipv6")))
            with(activity.binding) {
                assertTrue(listOf(networkList, dnsList, linkList).all { it.childCount > 2 })
            }
        }
    }

    /**
     * Only leak and probe vary; every other field is zero, empty or null.
     */
    private fun result(leak: LeakReport?, probe: IpInfo? = null) = ChecksResult(
        0, 0, 0, emptySet(), TransportType.WIFI, null, null, false, probe, null, leak, null,
        emptyList(), null, null, null, null, emptyList(), null, null, null, null, null
    )

    @Test
    fun leakIsAResolverOutsideTheExitCountry() {
        val home = LeakEntry("203.0.113.1", "DE", null)
        assertEquals(LeakAnalyzer.Verdict.UNDETERMINED, LeakAnalyzer.classify(result(null)))
        // A resolver country of de counts as DE, so the result is no leak.
        assertEquals(LeakAnalyzer.Verdict.NONE, LeakAnalyzer.classify(result(LeakReport(home, listOf(LeakEntry("198.51.100.1", "de", null))))))
        assertEquals(LeakAnalyzer.Verdict.LEAK, LeakAnalyzer.classify(result(LeakReport(home, listOf(LeakEntry("198.51.100.1", "RU", null))))))
        // Without a client entry, the probe's country serves as the exit country, so an RU
        // resolver is no leak.
        val byProbe = result(LeakReport(null, listOf(LeakEntry("198.51.100.1", "RU", null))), IpInfo("203.0.113.1", "RU", null, CountrySource.IPINFO))
        assertEquals(LeakAnalyzer.Verdict.NONE, LeakAnalyzer.classify(byProbe))
        // A resolver without a country leaves the verdict undetermined.
        assertEquals(LeakAnalyzer.Verdict.UNDETERMINED, LeakAnalyzer.classify(result(LeakReport(home, listOf(LeakEntry("198.51.100.1", null, null))))))
    }
}
