/*
 * Unregisters a network tick callback when its Compose effect is disposed.
 */
package net.drabevik.turravpn.ui.screens

import android.net.ConnectivityManager
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

private class ActivationNetworkDisposer(
    private val scope: DisposableEffectScope,
    private val manager: ConnectivityManager,
    private val callback: NetworkTickCallback,
) : DisposableEffectResult {
    override fun dispose() {
        // runCatching drops the exception thrown when the callback is not currently registered.
        runCatching { manager.unregisterNetworkCallback(callback) }
    }
}
