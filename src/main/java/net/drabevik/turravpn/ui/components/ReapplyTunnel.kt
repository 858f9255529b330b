package net.drabevik.turravpn.ui.components

import android.content.Context
import net.drabevik.turravpn.state.AppRepository
import net.drabevik.turravpn.vpn.TunnelController

/** Re-applies the tunnel configuration if the tunnel is running. */
internal suspend fun reapplyTunnel(ctx: Context, repo: AppRepository) {
  // Suspends until the controller returns; nothing else is done here.
  TunnelController.reapplyIfRunning(ctx, repo)
}
