package net.drabevik.turravpn.ui.screens

import android.net.ConnectivityManager
import android.net.Network
import androidx.compose.runtime.MutableIntState

// Bumps the network tick whenever a network becomes available.
class NetworkTickCallback(
    private val networkTick: MutableIntState,
) : ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) {
        // Each onAvailable call raises the tick by one, e.g. 4 becomes 5.
        networkTick.intValue += 1
    }
}
