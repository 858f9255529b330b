/*
 * Suspends while the repository refreshes its server ping values, passing the call straight
 * through.
 */
package net.drabevik.turravpn.ui.screens

import net.drabevik.turravpn.state.AppRepository

internal suspend fun refreshServerPings(
    repo: AppRepository,
) {
    repo.refreshPings()
}
