/*
 * Suspending wrapper that only asks the repository to refresh pings.
 */
package net.drabevik.turravpn.ui.screens

import net.drabevik.turravpn.state.AppRepository

internal suspend fun homeScreenPingsAction(repo: AppRepository) {
    repo.refreshPings()
}
