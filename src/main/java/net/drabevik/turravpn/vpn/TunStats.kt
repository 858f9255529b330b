/*
 * Reads this app's cumulative received and sent byte counts from the platform's per-UID traffic
 * counters.
 */
package net.drabevik.turravpn.vpn

import android.net.TrafficStats
import android.os.Process

object TunStats {
    private val uid = Process.myUid()

    data class Bytes(val download: Long, val upload: Long)

    fun readCumulative(): Bytes? {
        val rx = TrafficStats.getUidRxBytes(uid)
        val tx = TrafficStats.getUidTxBytes(uid)
        // A negative count means the counter is unsupported, so null is returned.
        if (rx < 0 || tx < 0) return null
        return Bytes(rx, tx)
    }
}
