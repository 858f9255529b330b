package net.drabevik.turravpn.ui.screens

import androidx.compose.runtime.MutableState
import net.drabevik.turravpn.state.AppRepository

private class InputActivationFirst(
    private val input: MutableState<String>,
    private val repo: AppRepository,
    private val error: MutableState<String?>,
    private val busy: MutableState<Boolean>,
    private val retryOnNetwork: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        // The input is read when invoked, not at construction, so edits made before the call are
        // used.
        activate(repo, error, busy, retryOnNetwork, readActivationInput(input))
    }
}
