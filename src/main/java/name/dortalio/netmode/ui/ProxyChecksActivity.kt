/*
 * Lets the user enter a manual HTTP or SOCKS proxy, optionally save it, and run probes through it,
 * with one coloured row per probe. onCreate builds the view binding by hand, applies window-inset
 * padding, restores any saved settings and connects the toolbar, forget and run buttons to click
 * listeners. A run reads and validates the form, saves it when remember is checked, calls the
 * probe runner on the lifecycle coroutine scope and shows each result through the companion's row
 * helper. The running flag and setRunning together allow one run at a time and lock the form until
 * that run ends.
 */
package name.dortalio.netmode.ui

import android.net.ConnectivityManager
import android.net.Network
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import androidx.core.app.ComponentActivity
import androidx.lifecycle.lifecycleScope
import app.journal.ProxyChecksClickListener
import app.journal.StateReports
import app.journal.WindowInsetsPadding
import databinding.ProxyChecksBinding
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import name.dortalio.netmode.app.R
import model.ProbeTarget
import probe.ProbeError
import probe.ProbeResult
import probe.ProbeSource
import probe.ProxyType
import proxy.ManualProxySettings
import storage.ManualProxySettingsStore

class ProxyChecksActivity : ComponentActivity() {
    /**
     * Assigned in onCreate, and every other member reads views through it, so none of them may be
     * called before onCreate.
     */
    lateinit var binding: ProxyChecksBinding
    /**
     * Stops runProxyChecks from starting a second run while one is in flight; that method's
     * finally block clears it.
     */
    private var running = false
    private var lastSummary: String? = null
    /**
     * runProxyCheck only ever sets this to true, once it has shown at least one row.
     */
    var hasResults = false
    /**
     * Lazy, so applicationContext is read only after the activity is attached; the runner and the
     * store get the application context, not the activity.
     */
    val probeRunner by lazy { ProbeRunner(applicationContext) }
    val settingsStore by lazy { ManualProxySettingsStore(applicationContext) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps the credentials form out of screenshots and the recents preview.
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        val view = layoutInflater.inflate(R.layout.activity_proxy_checks, null, false)

        @Suppress("UNCHECKED_CAST")
        fun <T : View> bindView(id: Int): T {
            // Fails fast with the resource name instead of passing a null into the binding; the
            // cast to T is unchecked, so a widget of the wrong class fails at the argument that
            // receives it.
            val found: View? = view.findViewById(id)
            return found as T?
                ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(id))
        }

        // Arguments must follow the binding constructor's parameter order; swapping two views of
        // the same class would still compile and bind the wrong widget.
        binding = ProxyChecksBinding(
            view as LinearLayout,
            bindView(R.id.content),
            bindView(R.id.forgetProxy),
            bindView(R.id.progress),
            bindView(R.id.proxyHost),
            bindView(R.id.proxyHttp),
            bindView(R.id.proxyPassword),
            bindView(R.id.proxyPort),
            bindView(R.id.proxySocks),
            bindView(R.id.proxyType),
            bindView(R.id.proxyUser),
            bindView(R.id.rememberProxy),
            bindView(R.id.results),
            bindView(R.id.runProxy),
            bindView(R.id.summary),
            bindView(R.id.toolbar)
        )
        setContentView(binding.root)

        val toolbar = binding.toolbar
        // The padding is read before the listener is installed, so every inset pass starts from
        // the layout's own padding.
        val toolbarTop = toolbar.paddingTop
        val toolbarBottom = toolbar.paddingBottom
        val toolbarStart = toolbar.paddingStart
        val toolbarEnd = toolbar.paddingEnd
        toolbar.setOnApplyWindowInsetsListener(WindowInsetsPadding(toolbarStart, toolbarEnd, true, toolbarTop, false, toolbarBottom))
        // Asks for an inset pass now, so the padding is set without waiting for the next layout
        // change.
        toolbar.requestApplyInsets()

        val content = binding.content
        val contentTop = content.paddingTop
        val contentBottom = content.paddingBottom
        val contentStart = content.paddingStart
        val contentEnd = content.paddingEnd
        // The content passes the two flags in the opposite order to the toolbar.
        content.setOnApplyWindowInsetsListener(WindowInsetsPadding(contentStart, contentEnd, false, contentTop, true, contentBottom))
        content.requestApplyInsets()

        binding.toolbar.setNavigationOnClickListener(ProxyChecksClickListener(this, ProxyChecksClickListener.ACTION_FINISH))
        try {
            // A null load leaves the form at its layout defaults; any saved type other than HTTP
            // selects the SOCKS button.
            settingsStore.load()?.also {
                binding.proxyType.check(
                    if (it.type == ProxyType.HTTP) R.id.proxyHttp else R.id.proxySocks
                )
                binding.proxyHost.setText(it.host)
                binding.proxyPort.setText(it.port.toString())
                binding.proxyUser.setText(it.user)
                binding.proxyPassword.setText(it.password)
                // Remember is ticked only when saved settings were found, so later runs keep
                // saving unless the user unticks it.
                binding.rememberProxy.isChecked = true
            }
        } catch (_: Exception) {
            // A failing load can leave some fields filled and shows the storage error instead of
            // crashing the screen.
            binding.summary.setText(R.string.proxy_storage_error)
        }

        // Forget clears the store, the fields and the results; Run checks every baseline target
        // through the proxy. The selected proxy type is left as it is.
        binding.forgetProxy.setOnClickListener(ProxyChecksClickListener(this, ProxyChecksClickListener.ACTION_FORGET))

        binding.runProxy.setOnClickListener(ProxyChecksClickListener(this, ACTION_RUN))

        lifecycleScope.launch {
            // Records the summary text once the coroutine runs, after the load may have replaced
            // it with the storage error.
            lastSummary = binding.summary.text.toString()
        }
    }

    /**
     * Passing true disables every input and shows the spinner with the running text; false enables
     * them again and hides the spinner, but leaves the summary for the caller to set.
     */
    fun setRunning(value: Boolean) {
        binding.runProxy.isEnabled = !value
        binding.forgetProxy.isEnabled = !value
        binding.proxyHttp.isEnabled = !value
        binding.proxySocks.isEnabled = !value
        binding.proxyHost.isEnabled = !value
        binding.proxyPort.isEnabled = !value
        binding.proxyUser.isEnabled = !value
        binding.proxyPassword.isEnabled = !value
        binding.rememberProxy.isEnabled = !value
        binding.progress.setVisibility(if (value) View.VISIBLE else View.GONE)
        if (value) binding.summary.setText(R.string.proxy_running)
    }

    private fun runProxyChecks() {
        // A tap during a run is ignored, not queued.
        if (running) return
        // Old rows are cleared first, so rejected input shows no stale results.
        binding.results.removeAllViews()
        lastSummary = binding.summary.text.toString()
        running = true
        setRunning(true)
        lifecycleScope.launch {
            try {
                // Validation runs inside the try, so the finally block still unlocks the form when
                // the input is rejected.
                val settings = inputSettings()
                if (settings == null) {
                    binding.summary.text = getString(R.string.proxy_input_error)
                    return@launch
                }
                if (binding.rememberProxy.isChecked) {
                    // Saved before probing, so a valid entry is kept even if the probe then fails.
                    settingsStore.save(settings)
                }
                binding.summary.text = getString(R.string.proxy_summary_basic)
                val result = probeRunner.runBasic(settings)
                // Cleared again just before adding, so only the basic row is shown.
                binding.results.removeAllViews()
                showProbeResult(
                    this@ProxyChecksActivity,
                    getString(R.string.proxy_probe_basic),
                    result
                )
                // The run counts as done only when the result has no error; a result with no error
                // but a non-2xx code still counts as done, though its row gets the fail colour.
                binding.summary.text = getString(
                    if (result.error == null) R.string.proxy_summary_done else R.string.proxy_summary_failed
                )
            } catch (ce: CancellationException) {
                // Cancellation is rethrown so the coroutine ends when the lifecycle scope is
                // cancelled; the finally block still runs.
                throw ce
            } catch (_: Exception) {
                binding.summary.text = getString(R.string.proxy_summary_failed)
            } finally {
                running = false
                setRunning(false)
            }
        }
    }

    private fun inputSettings(): ManualProxySettings? {
        val host = binding.proxyHost.text?.toString()?.trim().orEmpty()
        val portText = binding.proxyPort.text?.toString()?.trim().orEmpty()
        // Empty or non-numeric port text returns null; for example "80" passes, while "0" and
        // "70000" fail the range check below.
        val port = portText.toIntOrNull() ?: return null
        if (host.isEmpty() || port !in 1..65_535) return null
        return ManualProxySettings(
            type = if (binding.proxyType.checkedRadioButtonId == R.id.proxyHttp) {
                ProxyType.HTTP
            } else {
                ProxyType.SOCKS5_REMOTE_DNS
            },
            host = host,
            port = port,
            user = binding.proxyUser.text?.toString(),
            password = binding.proxyPassword.text?.toString()
        )
    }

    /**
     * Probes every target through the proxy on [network], one row each, then shows the done or
     * failed summary. The check stops as failed when the network goes away. The form is unlocked
     * on every exit.
     */
    suspend fun runProxyCheck(
        connectivity: ConnectivityManager,
        network: Network,
        targets: List<ProbeTarget>,
        source: ProbeSource,
        settings: ManualProxySettings
    ) {
        var failed = false
        try {
            binding.summary.text = getString(R.string.proxy_summary_basic)
            for (target in targets) {
                // Null capabilities mean the network is gone, so the loop stops and the run is
                // marked failed; targets already shown keep their rows.
                if (connectivity.getNetworkCapabilities(network) == null) {
                    failed = true
                    break
                }
                val result = probeRunner.runThrough(settings, target, source)
                showProbeResult(this, target.title, result)
                hasResults = true
                // Once set, failed stays true: one target with an error makes the whole run fail
                // even if later targets succeed.
                failed = failed || result.error != null
            }
        } catch (ce: CancellationException) {
            throw ce
        } catch (_: Exception) {
            failed = true
        } finally {
            setRunning(false)
        }
        // This line is outside the finally block, so a cancelled run leaves the summary at the
        // basic-probe text.
        binding.summary.setText(if (failed) R.string.proxy_summary_failed else R.string.proxy_summary_done)
    }

    companion object {
        /** Any action but finish and forget runs the check. */
        const val ACTION_RUN = 2

        private fun showProbeResult(activity: ProxyChecksActivity, title: String, result: ProbeResult) {
            // Each error maps to its own string, and only the HTTP error includes the status code;
            // with no error, the ok string carries the code.
            val status = result.error?.let {
                when (it) {
                    ProbeError.DNS -> activity.getString(R.string.proxy_error_dns)
                    ProbeError.CONNECT -> activity.getString(R.string.proxy_error_connect)
                    ProbeError.AUTH -> activity.getString(R.string.proxy_error_auth)
                    ProbeError.PROXY -> activity.getString(R.string.proxy_error_proxy)
                    ProbeError.TLS -> activity.getString(R.string.proxy_error_tls)
                    ProbeError.HTTP -> activity.getString(R.string.proxy_error_http, result.code)
                    ProbeError.TIMEOUT -> activity.getString(R.string.proxy_error_timeout)
                    ProbeError.UNKNOWN -> activity.getString(R.string.proxy_error_unknown)
                }
            } ?: activity.getString(R.string.proxy_ok, result.code)
            // The row text joins the status and the elapsed time, for example "<status> · 142 ms".
            StateReports.addRow(
                activity.binding.results,
                title,
                "$status · ${result.elapsedMs} ms",
                activity.getColor(if (result.error == null && result.code in 200..299) R.color.probe_ok else R.color.probe_fail)
            )
        }
    }
}
