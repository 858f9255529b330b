package net.drabevik.turravpn.ui.screens

import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import net.drabevik.turravpn.state.AppRepository

/**
 * IME action callback: takes the KeyboardActionScope for this one action and passes it to
 * submitActivationInput along with the captured state holders.
 */
private class ActivationSubmitAction(
    private val scope: CoroutineScope,
    private val input: MutableState<String>,
    private val error: MutableState<String?>,
    private val repo: AppRepository,
    private val busy: MutableState<Boolean>,
    private val retryOnNetwork: MutableState<Boolean>,
) : Function1<KeyboardActionScope, Unit> {
    override fun invoke(keyboardScope: KeyboardActionScope) {
        submitActivationInput(
            scope = scope,
            input = input,
            error = error,
            repo = repo,
            busy = busy,
            retryOnNetwork = retryOnNetwork,
            keyboardScope = keyboardScope,
        )
    }
}
