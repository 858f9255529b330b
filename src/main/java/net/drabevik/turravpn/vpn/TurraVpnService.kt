/*
 * Runs the tunnel as a foreground service. Each start either stops on the stop action or looks up
 * a config, by the intent's token or, when the system restarts the service without an intent, the
 * last saved one, and starts the single reused engine with it. Both a stop and a failed start end
 * the smart session, publish a state to VpnManager and remove the notification. The engine field
 * is the only state and is set back to null on every stop path.
 */
package net.drabevik.turravpn.vpn

import android.app.Notification
import android.app.PendingIntent
import android.content.Intent
import android.net.VpnService
import android.util.Log
import net.drabevik.turravpn.R
import net.drabevik.turravpn.core.model.VpnState

/** The VPN service: runs [XrayEngine] in the foreground with the config handed over by token. */
class TurraVpnService : VpnService() {
    private var engine: XrayEngine? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_STOP) {
            stopTunnel()
            return START_NOT_STICKY
        }
        // Restarted by the system with no intent: bring back the last tunnel if it was wanted.
        val config = if (intent == null) {
            // The last config is reused only while the user still wants the VPN on; otherwise
            // config stays null and the service stops.
            PendingXrayConfig.loadLast(this)?.takeIf { PendingXrayConfig.isWantOn(this) }
        } else {
            PendingXrayConfig.take(this, intent.getStringExtra(PendingXrayConfig.EXTRA_TOKEN))
        }
        if (config == null) {
            stopTunnel()
            return START_NOT_STICKY
        }
        // Foreground is entered before the engine starts, as a service launched with
        // startForegroundService must do promptly.
        startForeground(NOTIFICATION_ID, notification())
        try {
            (engine ?: XrayEngine(this).also { engine = it }).start(config)
        } catch (e: Throwable) {
            Log.w("vpn", "tunnel failed: ${e.message}")
            // Dropping the failed engine makes the next start build a fresh one.
            engine = null
            SmartSession.end(this)
            VpnManager.setState(VpnState.Error)
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
            return START_NOT_STICKY
        }
        // START_STICKY lets the system restart the service with a null intent, which the branch
        // above handles.
        return START_STICKY
    }

    override fun onRevoke() {
        stopTunnel()
    }

    override fun onDestroy() {
        engine?.stop()
        engine = null
        super.onDestroy()
    }

    private fun stopTunnel() {
        engine?.stop()
        engine = null
        SmartSession.end(this)
        VpnManager.setState(VpnState.Disconnected)
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    private fun notification(): Notification {
        // Tapping the notification opens the app's launch activity.
        val open = PendingIntent.getActivity(
            this, 0, packageManager.getLaunchIntentForPackage(packageName), PendingIntent.FLAG_IMMUTABLE,
        )
        return Notification.Builder(this, "turravpn_status")
            .setSmallIcon(R.drawable.ic_stat_vpn)
            .setContentTitle("TurraProxy")
            .setContentText("VPN подключён")
            .setContentIntent(open)
            .setOngoing(true)
            .build()
    }

    companion object {
        const val ACTION_STOP = "net.drabevik.turravpn.STOP"
        const val NOTIFICATION_ID = 2001
    }
}
