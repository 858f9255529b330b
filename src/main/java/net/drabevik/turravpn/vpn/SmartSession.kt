package net.drabevik.turravpn.vpn

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import net.drabevik.turravpn.TurraVpnApp
import net.drabevik.turravpn.core.model.Server
import net.drabevik.turravpn.core.model.VpnState
import net.drabevik.turravpn.core.xray.SmartBalancer
import org.json.JSONObject

/**
 * RAM-only state for one Smart tunnel session, cleared on [end].
 * [remembered] reads the node names stored per network key.
 */
object SmartSession {
    private const val TAG = "smart"

    /** Forget remembered nodes after a week. */
    private const val MEMORY_TTL_MS = 7L * 24 * 60 * 60 * 1000
    /** Debounce before restarting for a network change. */
    private const val NETWORK_SETTLE_MS = 4_000L
    /** Remembered nodes, keyed by network key inside one JSON blob. */
    private const val KEY_MEMORY = "smart_memory_v1"

    data class Entry(
        val server: Server,
        val alive: Boolean,
        val delayMs: Int?,
        val lte: Boolean,
    )

    data class Status(
        val network: NetworkIdentity,
        val entries: List<Entry>,
        val best: Server?,
        val checked: Boolean,
    ) {
        val aliveCount get() = entries.count { it.alive }
    }

    private val _status = MutableStateFlow<Status?>(null)
    val status: StateFlow<Status?> = _status.asStateFlow()

    @Volatile private var active = false
    @Volatile private var pool: SmartBalancer.Pool? = null
    // The underlying (non-VPN) network captured at begin().
    @Volatile private var network: Network? = null
    // Network identity the session was started on.
    @Volatile private var identity: NetworkIdentity? = null

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var callback: ConnectivityManager.NetworkCallback? = null
    private var restartJob: Job? = null

    @Synchronized
    fun begin(ctx: Context, discoveryPool: SmartBalancer.Pool?, net: NetworkIdentity) {
        pool = discoveryPool
        identity = net
        active = true
        val cm = ctx.getSystemService(ConnectivityManager::class.java)
        network = NetworkIdentity.underlying(cm)
        // With no discovery pool, status stays null; otherwise every member starts unchecked and
        // not alive until probed.
        _status.value = discoveryPool?.let { Status(
            network = net,
            entries = it.members.map { m -> Entry(m.server, false, null, m.lte) },
            best = null,
            checked = false,
        ) }
        registerNetworkWatch(ctx.applicationContext)
    }

    @Synchronized
    fun end(ctx: Context) {
        restartJob?.cancel(); restartJob = null
        // Unregister errors are swallowed so end() always goes on to clear the session state.
        callback?.let { runCatching { ctx.getSystemService(ConnectivityManager::class.java).unregisterNetworkCallback(it) } }
        callback = null
        pool = null
        active = false
        _status.value = null
    }

    /** Node names remembered for a network, empty past the TTL. */
    fun remembered(key: String): List<String> {
        val raw = TurraVpnApp.instance.store.get(KEY_MEMORY) ?: return emptyList()
        // Malformed JSON or an unknown key yields an empty list instead of throwing.
        val obj = runCatching { JSONObject(raw).optJSONObject(key) }.getOrNull() ?: return emptyList()
        // A missing "at" reads as 0, so an entry without a timestamp always counts as expired; the
        // TTL is 604,800,000 ms.
        if (System.currentTimeMillis() - obj.optLong("at") > MEMORY_TTL_MS) return emptyList()
        val arr = obj.optJSONArray("good") ?: return emptyList()
        return (0 until arr.length()).map { arr.optString(it) }.filter { it.isNotBlank() }
    }

    private fun registerNetworkWatch(app: Context) {
        // Repeated begin() calls keep a single registered callback.
        if (callback != null) return
        val cm = app.getSystemService(ConnectivityManager::class.java)
        // Any default-network change may leave the tunnel on a dead path.
        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(n: Network) = onNetworkEvent(app)
            override fun onLost(n: Network) = onNetworkEvent(app)
            override fun onCapabilitiesChanged(n: Network, caps: NetworkCapabilities) = onNetworkEvent(app)
        }
        // If registration fails, callback stays null, so network changes are not watched and end()
        // skips unregistering.
        runCatching { cm.registerDefaultNetworkCallback(cb) }
            .onSuccess { callback = cb }
            .onFailure { Log.w(TAG, "network watch: ${it.message}") }
    }

    /**
     * Debounced network-change handler. Restarts the tunnel only when the
     * underlying network or its identity differs from the one captured at begin().
     */
    internal fun onNetworkEvent(app: Context) {
        // Only one restart job runs at a time, so events arriving during the settle delay are
        // dropped and the later check sees the network as it ended up.
        restartJob?.let { if (it.isActive) return } // a change storm restarts once
        restartJob = scope.launch {
            delay(NETWORK_SETTLE_MS)
            // end() may have run during the delay; this stops a pending check from acting after
            // the session is over.
            if (!active) return@launch
            val cm = app.getSystemService(ConnectivityManager::class.java)
            // With no underlying network yet there is nothing to compare, so skip; a later
            // callback event schedules another check.
            val underlyingNow = NetworkIdentity.underlying(cm) ?: return@launch
            val current = NetworkIdentity.current(app)

            // Same underlying network and same identity: nothing to restart.
            if (underlyingNow == network && current == identity) return@launch

            // Act only on an intended active tunnel: a stale callback in the tiny
            // window after disconnect must not resurrect one.
            val st = VpnManager.state.value
            if (st != VpnState.Connected && st != VpnState.Connecting) return@launch

            Log.i(TAG, "network changed: ${identity?.key} -> ${current.key}, restarting tunnel")
            TunnelController.apply(app, TurraVpnApp.instance.repository)
        }
    }

}
