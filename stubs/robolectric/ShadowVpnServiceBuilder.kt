// Stand-in for the TUN device: a Robolectric shadow of VpnService.Builder (registered in
// src/test/resources/robolectric.properties). Robolectric's own Builder can't take String addresses
// (they need Android's InetAddress.parseNumericAddress) and establish() returns null; this one records
// what the app configures and returns a real file descriptor (one end of a pipe).
package net.drabevik.turravpn.stubs

import android.net.VpnService
import android.os.ParcelFileDescriptor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

@Implements(VpnService.Builder::class)
class ShadowVpnServiceBuilder {
    @RealObject
    private lateinit var builder: VpnService.Builder

    @Implementation
    fun addAddress(address: String, prefixLength: Int): VpnService.Builder {
        Tun.addresses += "$address/$prefixLength"
        return builder
    }

    @Implementation
    fun addRoute(address: String, prefixLength: Int): VpnService.Builder {
        Tun.routes += "$address/$prefixLength"
        return builder
    }

    @Implementation
    fun addDnsServer(address: String): VpnService.Builder {
        Tun.dnsServers += address
        return builder
    }

    @Implementation
    fun establish(): ParcelFileDescriptor {
        val (read, write) = ParcelFileDescriptor.createPipe()
        write.close()
        Tun.established++
        return read
    }

    /** What the app configured on the TUN device, across builders. */
    object Tun {
        val addresses = mutableListOf<String>()
        val routes = mutableListOf<String>()
        val dnsServers = mutableListOf<String>()
        var established = 0

        fun reset() {
            addresses.clear(); routes.clear(); dnsServers.clear(); established = 0
        }
    }
}
