package net.drabevik.turravpn.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import net.drabevik.turravpn.state.AppRepository

/**
 * Zero-argument callback around retryActivation; it holds the screen's own state holders, so
 * anything retryActivation writes lands in the same MutableState objects.
 */
private class ActivationRetryAction(
    private val savedUrl: String,
    private val scope: CoroutineScope,
    private val input: MutableState<String>,
    private val repo: AppRepository,
    private val error: MutableState<String?>,
    private val busy: MutableState<Boolean>,
    private val retryOnNetwork: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() {
        retryActivation(
            savedUrl = savedUrl,
            scope = scope,
            input = input,
            repo = repo,
            error = error,
            busy = busy,
            retryOnNetwork = retryOnNetwork,
        )
    }
}
