/*
 * Unregisters the network callback when the enclosing disposable effect is disposed.
 */
package net.drabevik.turravpn.ui.screens

import android.net.ConnectivityManager
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

class HomeScreenOnDisposeResult(private val disposableEffectScope: DisposableEffectScope, private val connectivityManager: ConnectivityManager, private val callback: HomeScreenNetworkCallback) : DisposableEffectResult {
    override fun dispose() {
        // runCatching swallows the exception thrown if the callback was never registered or was
        // already removed.
        runCatching { connectivityManager.unregisterNetworkCallback(callback) }
    }
}
