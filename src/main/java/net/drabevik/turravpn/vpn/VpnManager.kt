package net.drabevik.turravpn.vpn

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import net.drabevik.turravpn.core.model.VpnState

/** Tunnel state for the UI, and the stop path shared by every screen. */
object VpnManager {
    private val _state = MutableStateFlow(VpnState.Disconnected)
    val state: StateFlow<VpnState> = _state.asStateFlow()

    fun setState(s: VpnState) {
        _state.value = s
    }

    /** An error is shown until the next choice; then the toggle starts from Disconnected. */
    fun clearError() {
        _state.compareAndSet(VpnState.Error, VpnState.Disconnected)
    }

    /** The user turned the VPN off: forget the wish to stay on and stop the service. */
    fun stop(ctx: Context) {
        PendingXrayConfig.setWantOn(ctx, false)
        _state.value = VpnState.Disconnecting
        ctx.startService(Intent(ctx, TurraVpnService::class.java).setAction(TurraVpnService.ACTION_STOP))
    }

    /** A notification left by a tunnel of an earlier process. */
    fun clearStaleNotification(ctx: Context) {
        if (_state.value == VpnState.Connected) return
        runCatching { ctx.getSystemService(NotificationManager::class.java)?.cancel(TurraVpnService.NOTIFICATION_ID) }
    }
}
