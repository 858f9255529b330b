/*
 * Tracks available networks in a caller-owned set and keeps the online flag in step with it.
 * Losing one network leaves the flag true while others remain.
 */
package net.drabevik.turravpn.ui.screens

import android.net.ConnectivityManager
import android.net.Network
import androidx.compose.runtime.MutableState

class HomeScreenNetworkCallback(private val alive: MutableSet<Network>, private val online: MutableState<Boolean>) : ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) {
        alive += network
        online.value = true
    }
    override fun onLost(network: Network) {
        alive -= network
        online.value = alive.isNotEmpty()
    }
}
