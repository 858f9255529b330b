/*
 * Robolectric tests of background behaviour: an uncaught exception in a plain thread must reach
 * the crash log, and a smart-mode tunnel must be rebuilt when the active network changes from
 * Wi-Fi to cellular. The network test fakes ConnectivityManager through shadows, starts the tunnel
 * with TunnelController, then polls with TestHost.waitFor, which also delivers started service
 * intents, until the running config shows the expected balancer fallback.
 */
package net.drabevik.turravpn

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import java.io.File
import kotlinx.coroutines.runBlocking
import libXray.LibXray
import net.drabevik.turravpn.core.model.VpnState
import net.drabevik.turravpn.stubs.StubServers
import net.drabevik.turravpn.vpn.TunnelController
import net.drabevik.turravpn.vpn.VpnManager
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class BackgroundTest {
    private val app get() = TestHost.app

    @Test
    fun anUncaughtCrashIsWrittenToTheCrashLog() {
        // Joined before the file is read, so the uncaught exception has been handled by then.
        val crash = Thread { throw IllegalStateException("boom in the background") }
        crash.start()
        crash.join()
        val log = File(app.filesDir, "crash.log").readText()
        assertTrue(log.contains("IllegalStateException: boom in the background"))
    }

    /**
     * Makes the given network the active one with internet capability and tells each callback
     * registered so far.
     */
    private fun use(type: Int, transport: Int) {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED))
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(transport)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        // Callbacks already registered learn of the switch only through this call.
        shadowOf(cm).networkCallbacks.forEach { it.onCapabilitiesChanged(cm.activeNetwork!!, caps) }
    }

    /**
     * Fallback tag of the first balancer; it throws if the config is null or has no balancer.
     */
    private fun fallback(config: String? = LibXray.runningConfig) = JSONObject(config!!).getJSONObject("routing").getJSONArray("balancers").getJSONObject(0).getString("fallbackTag")

    @Test
    fun theSmartTunnelIsRebuiltWhenTheNetworkChanges() = runBlocking {
        StubServers.start()
        // A null prepare result means VPN consent counts as given.
        ShadowVpnService.setPrepareResult(null)
        use(ConnectivityManager.TYPE_WIFI, NetworkCapabilities.TRANSPORT_WIFI)
        app.repository.activate("demo")
        TunnelController.apply(app, app.repository)
        TestHost.waitFor("Connected") { VpnManager.state.value == VpnState.Connected }
        assertEquals("wifi-1", fallback())

        use(ConnectivityManager.TYPE_MOBILE, NetworkCapabilities.TRANSPORT_CELLULAR)
        // Allows up to 10 s because the rebuild happens asynchronously after the callback.
        TestHost.waitFor("re-applied on cellular", 10_000) { LibXray.runningConfig?.let { fallback(it) } == "lte-1" }
        // Delivering the stop intent leaves no service running for later tests.
        VpnManager.stop(app)
        TestHost.runStartedServices()
    }
}
