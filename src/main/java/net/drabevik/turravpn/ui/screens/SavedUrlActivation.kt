package net.drabevik.turravpn.ui.screens

import androidx.compose.runtime.MutableState
import net.drabevik.turravpn.state.AppRepository

/**
 * Activates with the URL fixed at construction, so later edits to the input are ignored.
 */
private class SavedUrlActivation(
    private val savedUrl: String,
    private val repo: AppRepository,
    private val error: MutableState<String?>,
    private val busy: MutableState<Boolean>,
    private val retryOnNetwork: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        activate(repo, error, busy, retryOnNetwork, savedUrl)
    }
}
