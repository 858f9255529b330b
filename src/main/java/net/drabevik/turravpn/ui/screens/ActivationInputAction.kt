package net.drabevik.turravpn.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import net.drabevik.turravpn.state.AppRepository

/**
 * Zero-argument callback around activateWithInput; unlike the retry action it holds no saved URL,
 * only the input state.
 */
private class ActivationInputAction(
    private val scope: CoroutineScope,
    private val input: MutableState<String>,
    private val repo: AppRepository,
    private val error: MutableState<String?>,
    private val busy: MutableState<Boolean>,
    private val retryOnNetwork: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() {
        activateWithInput(
            scope = scope,
            input = input,
            repo = repo,
            error = error,
            busy = busy,
            retryOnNetwork = retryOnNetwork,
        )
    }
}
