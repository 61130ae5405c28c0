/*
 * Robolectric tests for the proxy checks screen. The main test starts real HTTP and SOCKS proxy
 * programs on loopback, both requiring user and secret, so those programs must be installed. It
 * runs the form through each proxy with the right password and with a wrong one. It checks that
 * the settings are remembered, reloaded and forgotten, and that a non-numeric port is refused.
 */
package name.dortalio.netmode.ui

import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import name.dortalio.netmode.app.R
import name.dortalio.netmode.freePort
import name.dortalio.netmode.origin
import name.dortalio.netmode.setting
import name.dortalio.netmode.startServer
import name.dortalio.netmode.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import probe.ProbeError
import storage.ManualProxySettingsStore

@RunWith(RobolectricTestRunner::class)
class ProxyChecksTest {
    private fun open() = Robolectric.buildActivity(ProxyChecksActivity::class.java).setup().get()

    @Test
    fun opensFromItsLayoutWithEveryBoundView() {
        val activity = open()
        // The binding's root is the view placed in the content frame, and HTTP is the type
        // selected by default.
        assertEquals(activity.binding.root, activity.requireViewById<ViewGroup>(android.R.id.content).getChildAt(0))
        assertEquals(R.id.proxyHttp, activity.binding.proxyType.checkedRadioButtonId)
    }

    /** Fills the form, runs, and gives the summary and the row values. */
    private fun run(activity: ProxyChecksActivity, socks: Boolean, port: Int, password: String): Pair<String, List<String>> {
        val b = activity.binding
        b.proxyType.check(if (socks) R.id.proxySocks else R.id.proxyHttp)
        b.proxyHost.setText("127.0.0.1")
        b.proxyPort.setText(port.toString())
        b.proxyUser.setText("user")
        b.proxyPassword.setText(password)
        b.rememberProxy.isChecked = true
        b.runProxy.performClick()
        // The run is over once the button is enabled again.
        waitFor { b.runProxy.isEnabled }
        val rows = (0 until b.results.childCount).map { b.results.getChildAt(it).requireViewById<TextView>(R.id.rowValue).text.toString() }
        return b.summary.text.toString() to rows
    }

    @Test
    fun probesEveryTargetThroughHttpAndSocksProxies() {
        val context = RuntimeEnvironment.getApplication()
        val server = origin()
        // Two targets: one reaches the local origin that answers 204, the other a port with
        // nothing listening.
        setting(context, "baseline", "foreign\tsearch\tOrigin\thttp://127.0.0.1:${server.address.port}/\nblocked\tnews\tGone\thttp://127.0.0.1:${freePort()}/\n")
        val httpPort = freePort()
        val config = File.createTempFile("tinyproxy", ".conf").apply {
            // The HTTP proxy listens on the chosen loopback port and requires basic auth as user
            // with secret.
            writeText("User nobody\nGroup nogroup\nPort $httpPort\nListen 127.0.0.1\nTimeout 10\nBasicAuth user secret\n")
        }
        val socksPort = freePort()
        val tinyproxy = startServer(httpPort, "tinyproxy", "-d", "-c", config.path)
        val microsocks = startServer(socksPort, "microsocks", "-i", "127.0.0.1", "-p", "$socksPort", "-u", "user", "-P", "secret")
        try {
            val activity = open()
            val (summary, rows) = run(activity, false, httpPort, "secret")
            // The second target fails, so the summary reports failure while the first row shows
            // 204 through the proxy.
            assertEquals(activity.getString(R.string.proxy_summary_failed), summary)
            assertTrue(rows[0], rows[0].startsWith(activity.getString(R.string.proxy_ok, 204)))
            assertEquals(2, rows.size)
            // Remember was checked, so the store now holds the user.
            assertEquals("user", ManualProxySettingsStore(context).load()?.user)

            val (_, socksRows) = run(activity, true, socksPort, "secret")
            assertTrue(socksRows[0], socksRows[0].startsWith(activity.getString(R.string.proxy_ok, 204)))
            // Through SOCKS, the target with no listener shows as a connect error.
            assertTrue(socksRows[1], socksRows[1].startsWith(activity.getString(R.string.proxy_error_connect)))

            val (_, wrong) = run(activity, true, socksPort, "wrong")
            // A wrong password gives an auth error on the first row for both proxy types.
            assertTrue(wrong[0], wrong[0].startsWith(activity.getString(R.string.proxy_error_auth)))
            val (_, wrongHttp) = run(activity, false, httpPort, "wrong")
            assertTrue(wrongHttp[0], wrongHttp[0].startsWith(activity.getString(R.string.proxy_error_auth)))

            val reopened = open().binding
            // A new screen restores the remembered port and the checkbox.
            assertEquals("$httpPort", reopened.proxyPort.text.toString())
            assertTrue(reopened.rememberProxy.isChecked)
            reopened.forgetProxy.performClick()
            assertEquals(activity.getString(R.string.proxy_manual_settings_forgotten), reopened.summary.text.toString())
            // Forget clears both the store and the host field.
            assertEquals(null to "", ManualProxySettingsStore(context).load() to reopened.proxyHost.text.toString())

            // A non-numeric port is rejected before any run starts, so the summary shows the input
            // error and the button stays enabled.
            activity.binding.proxyPort.setText("http")
            activity.binding.runProxy.performClick()
            assertEquals(activity.getString(R.string.proxy_input_error), activity.binding.summary.text.toString())
            assertTrue(activity.binding.runProxy.isEnabled)
        } finally {
            // The proxy processes and the origin are stopped even when an assertion fails.
            tinyproxy.destroy()
            microsocks.destroy()
            server.stop(0)
        }
    }
}
