/*
 * Refreshes the repository, ignoring failures, then clears the refreshing flag either way.
 */
package net.drabevik.turravpn.ui.screens

import androidx.compose.runtime.MutableState
import net.drabevik.turravpn.state.AppRepository

internal suspend fun homeScreenRefreshAction(repo: AppRepository, refreshing: MutableState<Boolean>) {
    runCatching { repo.refresh() }
    refreshing.value = false
}
