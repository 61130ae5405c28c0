package name.dortalio.netmode

import android.app.Application
import android.content.Context
import android.net.wifi.WifiManager
import android.provider.Settings
import android.telephony.TelephonyManager
import app.journal.Journal
import app.model.CheckStats
import app.model.ConnectionSnapshot
import app.model.NetMode
import app.model.TransportType
import app.widget.ModeWidgetUpdater
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import name.dortalio.netmode.ui.ProbeRunner
import state.Snapshot
import w.ChecksModel

class NetModeApp : Application() {
    val journal by lazy { Journal(this) }
    private val settings by lazy { AppSettings(this) }
    val snapshot = MutableStateFlow(Snapshot(NetMode.UNKNOWN, 0L, 0L, false, null))
    val checksState = lazy { ChecksModel(this) }
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val checking = Mutex()

    fun settings() = settings

    /** Outlives the screens, so a diagnostics run goes on when its screen closes. */
    fun coroutineScope() = scope

    /**
     * Probes every baseline target directly, derives the mode, journals the check and shows the
     * new snapshot on the widgets. One check runs at a time; a second call waits for the first.
     */
    suspend fun checkNow(): Snapshot = checking.withLock {
        val previous = snapshot.value
        publish(previous.copy(isChecking = true))
        val stats = withContext(Dispatchers.IO) {
            val started = System.currentTimeMillis()
            val connection = ConnectionSnapshot.read(this@NetModeApp)
            val runner = ProbeRunner(this@NetModeApp)
            val results = if (connection == null) emptyList() else coroutineScope {
                runner.baseline.targets.map { async { runner.probeDirect(it) } }.awaitAll()
            }
            val tiers = CheckStats.tiersOf(results)
            val mode = NetMode.derive(airplane(), radiosOff(), connection, tiers)
            CheckStats(connection, mode, System.currentTimeMillis() - started, tiers, results).also {
                journal.recordCheck(System.currentTimeMillis(), it)
            }
        }
        val now = System.currentTimeMillis()
        val changedAt = if (stats.mode == previous.mode && previous.changedAt > 0) previous.changedAt else now
        val next = Snapshot(stats.mode, now, changedAt, false, Snapshot.Summary(stats.connection?.displayTransport() ?: TransportType.NONE))
        publish(next)
        next
    }

    private fun publish(next: Snapshot) {
        snapshot.value = next
        ModeWidgetUpdater.update(this, next)
    }

    private fun airplane() = Settings.Global.getInt(contentResolver, Settings.Global.AIRPLANE_MODE_ON, 0) == 1

    private fun radiosOff() = runCatching {
        getSystemService(WifiManager::class.java)?.isWifiEnabled != true &&
            getSystemService(TelephonyManager::class.java)?.isDataEnabled != true
    }.getOrDefault(false)

    companion object {
        fun from(context: Context) = context.applicationContext as NetModeApp
    }
}
