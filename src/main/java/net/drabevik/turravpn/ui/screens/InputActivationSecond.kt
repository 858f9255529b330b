package net.drabevik.turravpn.ui.screens

import androidx.compose.runtime.MutableState
import net.drabevik.turravpn.state.AppRepository

private class InputActivationSecond(
    private val input: MutableState<String>,
    private val repo: AppRepository,
    private val error: MutableState<String?>,
    private val busy: MutableState<Boolean>,
    private val retryOnNetwork: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        // Same call as InputActivationFirst: the input value is read at invocation time, never
        // captured earlier.
        activate(repo, error, busy, retryOnNetwork, readActivationInput(input))
    }
}
