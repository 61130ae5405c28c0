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
import proxy.ProxyConfig

/**
 * Any action other than FINISH or FORGET saves the form and runs a proxy check.
 */
class ProxyChecksClickListener(

    private val activity: ProxyChecksActivity,

    private val action: Int

) : View.OnClickListener {



    override fun onClick(view: View) {

        when (action) {

            ACTION_FINISH -> activity.finish()

            ACTION_FORGET -> {

                try {

                    activity.settingsStore.clear()

                    activity.binding.hostInput.text?.clear()

                    activity.binding.portInput.text?.clear()

                    activity.binding.userInput.text?.clear()

                    activity.binding.passInput.text?.clear()

                    activity.binding.enabledSwitch.isChecked = false

                    activity.binding.resultsContainer.removeAllViews()

                    activity.hasResults = false

                    activity.binding.statusText.setText(R.string.proxy_forgotten)

                } catch (e: Exception) {

                    activity.binding.statusText.setText(R.string.proxy_storage_error)

                }

            }

            else -> {

                val config = try {

                    val type = if (activity.binding.httpCheck.isChecked) ProxyType.HTTP else ProxyType.SOCKS5

                    // Brackets are stripped, so "[::1]" becomes "::1".
                    val host = activity.binding.hostInput.text.toString().trim().removeSurrounding("[", "]")

                    // An empty or non-numeric port throws NumberFormatException, which is an
                    // IllegalArgumentException and is caught below.
                    val port = activity.binding.portInput.text.toString().toInt()

                    val user = activity.binding.userInput.text.toString()

                    val password = activity.binding.passInput.text.toString()

                    ProxyConfig(

                        type = type,

                        host = host,

                        port = port,

                        username = user,

                        password = password

                    )

                } catch (e: IllegalArgumentException) {

                    activity.binding.statusText.setText(R.string.proxy_invalid)

                    return@onClick

                }

                try {

                    // With the switch off, the stored config is cleared, but the check still runs
                    // with the entered config.
                    if (activity.binding.enabledSwitch.isChecked) {

                        activity.settingsStore.save(config)

                    } else {

                        activity.settingsStore.clear()

                    }

                } catch (e: Exception) {

                    activity.binding.statusText.setText(R.string.proxy_storage_error)

                    return@onClick

                }

                val connectivity = activity.getSystemService(ConnectivityManager::class.java)

                // The network is read once here and the same one is used for the whole check.
                val network: Network? = connectivity.activeNetwork

                if (network == null) {

                    activity.binding.statusText.setText(R.string.proxy_no_network)

                    return@onClick

                }

                val allTargets = activity.probeRunner.baseline.targets

                val socketMode = ProbeSource(NetworkSocketFactory(network, 1))

                // Old results are removed and the running state is set before the check starts.
                activity.binding.resultsContainer.removeAllViews()

                activity.hasResults = false

                activity.setRunning(true)

                // Launched in the activity's lifecycleScope, so destroying the activity cancels
                // the check.
                activity.lifecycleScope.launch { activity.runProxyCheck(connectivity, network, allTargets, socketMode, config) }

            }

        }

    }



    companion object {

        const val ACTION_FINISH = 0

        const val ACTION_FORGET = 1

    }

}
