/*
 * Suspending entry point that only delegates to startTunnel with its arguments.
 */
package net.drabevik.turravpn.ui.screens

import android.content.Context
import net.drabevik.turravpn.state.AppRepository

internal suspend fun homeScreenPermLauncherAction(context: Context, repo: AppRepository) {
    startTunnel(context, repo)
}
