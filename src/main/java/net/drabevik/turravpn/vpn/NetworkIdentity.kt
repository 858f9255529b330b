/*
 * Takes a snapshot of the physical network under any VPN. underlying picks a non-VPN network from
 * ConnectivityManager, and current sorts that network's transports into a kind, a key and a
 * display label. The key is none when no network or capabilities are found; otherwise it is wifi,
 * eth, other, or cell: followed by the operator code. Comparing the keys of two snapshots
 * therefore shows a change of transport or carrier.
 */
package net.drabevik.turravpn.vpn

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.telephony.TelephonyManager

import net.drabevik.turravpn.core.xray.SmartBalancer

/**
 * Лёгкий снимок реально-активной (не VPN) сети устройства.
 *
 * [key] стабилен в пределах одной сессии сети: для Wi‑Fi — константа "wifi",
 * для сотовой — оператор (MCC+MNC), т.е. reconnect в ту же сеть не считается
 * сменой. А вот переключение Wi‑Fi ↔ сотовая или переход на другого
 * оператора — меняет [key].
 */
data class NetworkIdentity(
    val kind: SmartBalancer.NetworkKind,
    val key: String,
    val label: String,
) {
    companion object {
        fun current(ctx: Context): NetworkIdentity {
            val cm = ctx.getSystemService(ConnectivityManager::class.java)!!
            val net = underlying(cm)
            // A missing underlying network and missing capabilities both fall back to the Other
            // kind with key none.
            val caps = net?.let { cm.getNetworkCapabilities(it) }
                ?: return NetworkIdentity(SmartBalancer.NetworkKind.Other, "none", "Нет сети")
            // Transports are checked in the order Wi‑Fi, cellular, Ethernet, so a network that
            // reports both Wi‑Fi and cellular is classed as Wi‑Fi.
            return when {
                caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ->
                    NetworkIdentity(SmartBalancer.NetworkKind.Wifi, "wifi", "Wi‑Fi")
                caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> {
                    val tm = ctx.getSystemService(TelephonyManager::class.java)
                    // networkOperator gives the MCC+MNC digits, so 25001 yields key cell:25001. A
                    // null manager, a thrown exception or a blank value yields cell:unknown.
                    val plmn = runCatching { tm?.networkOperator }.getOrNull().orEmpty()
                    val op = runCatching { tm?.networkOperatorName }.getOrNull().orEmpty()
                    NetworkIdentity(
                        SmartBalancer.NetworkKind.Cellular,
                        "cell:${plmn.ifBlank { "unknown" }}",
                        op.ifBlank { "Мобильная сеть" },
                    )
                }
                // Ethernet uses the Wifi kind but keeps its own key eth, so switching between
                // Wi‑Fi and Ethernet still changes the key.
                caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ->
                    NetworkIdentity(SmartBalancer.NetworkKind.Wifi, "eth", "Ethernet")
                else -> NetworkIdentity(SmartBalancer.NetworkKind.Other, "other", "Сеть")
            }
        }

        /** Найти физическую сеть под VPN/TUN. */
        fun underlying(cm: ConnectivityManager): android.net.Network? {
            val active = cm.activeNetwork
            val activeCaps = active?.let { cm.getNetworkCapabilities(it) }
            // The active network is returned directly only when its capabilities are known and
            // lack the VPN transport. Null capabilities fall through to the scan below.
            if (activeCaps?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == false) {
                return active
            }
            // Otherwise the first network in allNetworks order that is not a VPN and has internet
            // capability is returned, or null if none qualifies.
            return cm.allNetworks.firstOrNull { n ->
                cm.getNetworkCapabilities(n)?.let {
                    !it.hasTransport(NetworkCapabilities.TRANSPORT_VPN) &&
                        it.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                } == true
            }
        }
    }
}
