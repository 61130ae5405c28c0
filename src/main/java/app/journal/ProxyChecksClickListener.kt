/*
 * Handles the buttons of the manual proxy check screen and picks its behavior from the action code
 * given at construction. Finish closes the activity. Forget wipes the stored settings and the
 * form. Any other code reads the form into ManualProxySettings, then saves or clears it according
 * to the remember switch. It then starts the check on the active network in the activity's
 * lifecycle scope. Each step that fails writes a message into the summary view and stops.
 */
package app.journal

import android.net.ConnectivityManager
import android.net.Network
import android.view.View
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import name.dortalio.netmode.app.R
import name.dortalio.netmode.ui.ProxyChecksActivity
import net.NetworkSocketFactory
import probe.ProbeSource
import probe.ProxyType
import proxy.ManualProxySettings

class ProxyChecksClickListener(

    private val activity: ProxyChecksActivity,

    private val action: Int

) : View.OnClickListener {



    override fun onClick(view: View) {

        // Every value other than ACTION_FINISH and ACTION_FORGET falls into the run-check branch,
        // not just one specific code.
        when (action) {

            ACTION_FINISH -> activity.finish()

            ACTION_FORGET -> {

                try {

                    // Stored settings are cleared first; if this throws, the form fields below
                    // keep their contents and only the storage error is shown.
                    activity.settingsStore.clear()

                    activity.binding.proxyHost.text?.clear()

                    activity.binding.proxyPort.text?.clear()

                    activity.binding.proxyUser.text?.clear()

                    activity.binding.proxyPassword.text?.clear()

                    activity.binding.rememberProxy.isChecked = false

                    activity.binding.results.removeAllViews()

                    // This flag is reset together with the emptied results container so the two
                    // stay in step.
                    activity.hasResults = false

                    activity.binding.summary.setText(R.string.proxy_manual_settings_forgotten)

                } catch (e: Exception) {

                    activity.binding.summary.setText(R.string.proxy_storage_error)

                }

            }

            else -> {

                val config = try {

                    val type = if (activity.binding.proxyHttp.isChecked) ProxyType.HTTP else ProxyType.SOCKS5_REMOTE_DNS

                    // Brackets are stripped only when both are present, so "[::1]" becomes "::1"
                    // while "[::1" stays as typed.
                    val host = activity.binding.proxyHost.text.toString().trim().removeSurrounding("[", "]")

                    // An empty or non-numeric port throws NumberFormatException, a subclass of
                    // IllegalArgumentException, so the catch below turns it into the input error.
                    val port = activity.binding.proxyPort.text.toString().toInt()

                    val user = activity.binding.proxyUser.text.toString()

                    val password = activity.binding.proxyPassword.text.toString()

                    ManualProxySettings(

                        type = type,

                        host = host,

                        port = port,

                        user = user,

                        password = password

                    )

                } catch (e: IllegalArgumentException) {

                    activity.binding.summary.setText(R.string.proxy_input_error)

                    return@onClick

                }

                try {

                    // Saving happens before the network check, so a remembered config is stored
                    // even when no network is active.
                    if (activity.binding.rememberProxy.isChecked) {

                        activity.settingsStore.save(config)

                    } else {

                        activity.settingsStore.clear()

                    }

                } catch (e: Exception) {

                    activity.binding.summary.setText(R.string.proxy_storage_error)

                    return@onClick

                }

                val connectivity = activity.getSystemService(ConnectivityManager::class.java)!!

                // The probes are bound to this network; when there is none, nothing is started.
                val network: Network? = connectivity.activeNetwork

                if (network == null) {

                    activity.binding.summary.setText(R.string.proxy_no_network)

                    return@onClick

                }

                val allTargets = activity.probeRunner.baseline.targets

                // Sockets for the probes come from a factory tied to the chosen network.
                val source = ProbeSource(NetworkSocketFactory(network, 1))

                activity.binding.results.removeAllViews()

                activity.hasResults = false

                // The running state is set before the coroutine launches, while runProxyCheck does
                // its work asynchronously.
                activity.setRunning(true)

                activity.lifecycleScope.launch { activity.runProxyCheck(connectivity, network, allTargets, source, config) }

            }

        }

    }



    companion object {

        const val ACTION_FINISH = 0

        const val ACTION_FORGET = 1

    }

}
