package net.drabevik.turravpn.vpn

import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import net.drabevik.turravpn.TurraVpnApp
import net.drabevik.turravpn.core.model.ConnectionMode
import net.drabevik.turravpn.core.model.ServerKinds
import net.drabevik.turravpn.core.model.VpnState
import net.drabevik.turravpn.core.xray.SmartBalancer
import net.drabevik.turravpn.state.AppRepository

/** Builds the tunnel config for the current mode and hands it to [TurraVpnService]. */
object TunnelController {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /**
     * Manual: the selected server (its TCP twin for an xhttp profile). Smart: the balancer over the
     * pool, preferring the nodes remembered for this network. VPN consent must already be given.
     */
    suspend fun apply(ctx: Context, repo: AppRepository) {
        val app = ctx.applicationContext
        try {
            val servers = repo.connectableServers()
            val json = if (repo.mode.value == ConnectionMode.Smart) {
                val pool = SmartBalancer.pool(servers)
                val net = NetworkIdentity.current(app)
                val config = SmartBalancer.build(pool, net.kind, SmartSession.remembered(net.key))
                SmartSession.begin(app, pool, net)
                config
            } else {
                SmartSession.end(app)
                val chosen = repo.selectedServer.value ?: error("Сервер не выбран")
                ServerKinds.preferTcpTwin(servers, chosen).configJson
            }
            val bypassRu = TurraVpnApp.instance.store.get("bypass_ru") != "0"
            val token = PendingXrayConfig.put(app, TurraVpnApp.instance.parser.buildRunnableConfig(json, bypassRu))
            PendingXrayConfig.setWantOn(app, true)
            VpnManager.setState(VpnState.Connecting)
            app.startForegroundService(
                Intent(app, TurraVpnService::class.java).putExtra(PendingXrayConfig.EXTRA_TOKEN, token),
            )
        } catch (e: Exception) {
            Log.w("tunnel", "apply failed: ${e.message}")
            SmartSession.end(app)
            VpnManager.setState(VpnState.Error)
        }
    }

    /** A new server or mode takes effect at once while the tunnel is up; otherwise on the next connect. */
    fun reapplyIfRunning(ctx: Context, repo: AppRepository) {
        val st = VpnManager.state.value
        if (st != VpnState.Connected && st != VpnState.Connecting) return
        scope.launch { apply(ctx, repo) }
    }

    /** At start: reconnect only when the user left the VPN on and consent is still given. */
    suspend fun restoreIfWanted(ctx: Context, repo: AppRepository) {
        if (!PendingXrayConfig.isWantOn(ctx)) return
        if (VpnService.prepare(ctx) != null) return
        apply(ctx, repo)
    }
}
