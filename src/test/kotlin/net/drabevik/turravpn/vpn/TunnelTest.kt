/*
 * Tests the VPN path from repository to proxy core. TunnelController turns the repository's mode
 * and selected server into an Xray config, and VpnManager reports the resulting state.
 * LibXray.runningConfig and the Tun recorder show what the core ran with and how the TUN device
 * was set up. setUp gives every test a fresh server seed, an empty recorder, a stopped core, a
 * Disconnected state and granted VPN consent, and tearDown stops the tunnel. Tests wait on
 * VpnManager.state because connecting completes asynchronously.
 */
package net.drabevik.turravpn.vpn

import android.app.NotificationManager
import android.content.Intent
import kotlinx.coroutines.runBlocking
import libXray.LibXray
import net.drabevik.turravpn.TestHost
import net.drabevik.turravpn.core.model.ConnectionMode
import net.drabevik.turravpn.core.model.VpnState
import net.drabevik.turravpn.stubs.Node
import net.drabevik.turravpn.stubs.ShadowVpnServiceBuilder.Tun
import net.drabevik.turravpn.stubs.StubServers
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class TunnelTest {
    private val app get() = TestHost.app
    private val repo get() = app.repository

    @Before
    fun setUp() {
        StubServers.start()
        // Tun records across builders, so it is cleared for each test.
        Tun.reset()
        // The core refuses to start while a config is running, so any config a previous test left
        // running is stopped first.
        LibXray.stopXray()
        VpnManager.setState(VpnState.Disconnected)
        ShadowVpnService.setPrepareResult(null) // VPN consent given
    }

    @After
    fun tearDown() {
        VpnManager.stop(app)
        TestHost.runStartedServices()
    }

    private fun state() = VpnManager.state.value

    /**
     * Collects vnext[0].address from each outbound that has settings.vnext. Direct and blackhole
     * outbounds have no settings and drop out through mapNotNull, so a config with proxy, direct
     * and block outbounds gives one host.
     */
    private fun proxyHosts(config: String): List<String> {
        val outbounds = JSONObject(config).getJSONArray("outbounds")
        return (0 until outbounds.length()).mapNotNull {
            outbounds.getJSONObject(it).optJSONObject("settings")?.optJSONArray("vnext")?.getJSONObject(0)?.getString("address")
        }
    }

    @Test
    fun manualConnectRunsTheSelectedServerAndStopDisconnects() = runBlocking {
        repo.activate("demo")
        val de = repo.servers.value.first { it.tag.contains("Германия") }
        repo.selectServer(de, ConnectionMode.Manual)
        TunnelController.apply(app, repo)
        // apply sets Connecting before it returns; Connected comes later, so the test waits for
        // it.
        assertEquals(VpnState.Connecting, state())
        TestHost.waitFor("Connected") { state() == VpnState.Connected }

        val config = LibXray.runningConfig!!
        // In manual mode only the chosen German node is proxied.
        assertEquals(listOf("de1.nodes.vpnprovider.example"), proxyHosts(config))
        assertEquals("tun", JSONObject(config).getJSONArray("inbounds").getJSONObject(0).getString("protocol"))
        assertEquals(listOf("10.0.0.2/30"), Tun.addresses)
        assertEquals(listOf("0.0.0.0/0"), Tun.routes)
        // The wish to stay connected is stored; restoreIfWanted in the last test depends on it.
        assertTrue(PendingXrayConfig.isWantOn(app))
        // A notification with id 2001 is posted while connected.
        assertNotNull(shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(2001))

        VpnManager.stop(app)
        TestHost.waitFor("Disconnected") { state() == VpnState.Disconnected }
        assertNull(LibXray.runningConfig)
        // Stopping clears both the running core and the stored wish.
        assertFalse(PendingXrayConfig.isWantOn(app))
    }

    @Test
    fun smartConnectRunsTheBalancerAndAManualPickReappliesWhileConnected() = runBlocking {
        repo.activate("demo")
        repo.useSmart()
        TunnelController.apply(app, repo)
        TestHost.waitFor("Connected") { state() == VpnState.Connected }
        val smart = JSONObject(LibXray.runningConfig!!)
        assertEquals("smart", smart.getJSONObject("routing").getJSONArray("balancers").getJSONObject(0).getString("tag"))
        // Wi-Fi and LTE nodes make the pool; the locked one and the remote auto-balancer stay out.
        assertEquals(4, proxyHosts(smart.toString()).size)
        assertFalse(proxyHosts(smart.toString()).contains("us1.nodes.vpnprovider.example"))
        // Of the seven seeded nodes only Нидерланды, Германия, Финляндия and Россия count. Швеция
        // carries neither label, США is locked and Автовыбор is the remote balancer, so
        // SmartSession tracks four entries.
        assertEquals(4, SmartSession.status.value!!.entries.size)

        val fi = repo.servers.value.first { it.tag.contains("Финляндия") }
        repo.selectServer(fi, ConnectionMode.Manual)
        // While connected, reapplyIfRunning swaps the config without leaving Connected, as the
        // next assertions show.
        TunnelController.reapplyIfRunning(app, repo)
        TestHost.waitFor("re-applied") { LibXray.runningConfig?.let(::proxyHosts) == listOf("fi1.nodes.vpnprovider.example") }
        assertEquals(VpnState.Connected, state())
        // The smart status is cleared once no balancer runs.
        assertNull(SmartSession.status.value)
    }

    @Test
    fun aCoreThatRefusesTheConfigEndsInErrorUntilCleared() = runBlocking {
        // A lone node with protocol "hysteria9", which the core's protocol list lacks, makes the
        // core refuse the config.
        StubServers.data.subscribers.first { it.code == "demo" }.nodes = listOf(Node("🇳🇱 Test", "nl1.nodes.vpnprovider.example", protocol = "hysteria9"))
        repo.activate("demo")
        TunnelController.apply(app, repo)
        TestHost.waitFor("Error") { state() == VpnState.Error }
        // Nothing is recorded as running after the refusal.
        assertNull(LibXray.runningConfig)
        VpnManager.clearError()
        // Error persists until clearError resets the state to Disconnected.
        assertEquals(VpnState.Disconnected, state())
    }

    @Test
    fun restoreReconnectsOnlyWithTheWishAndTheConsent() = runBlocking {
        repo.activate("demo")
        TunnelController.restoreIfWanted(app, repo)
        // Without the stored wish, no service is started.
        assertNull(shadowOf(app).peekNextStartedService())

        PendingXrayConfig.setWantOn(app, true)
        // A non-null prepare intent means consent is still missing, so even with the wish set
        // nothing starts.
        ShadowVpnService.setPrepareResult(Intent("android.net.vpn.CONSENT"))
        TunnelController.restoreIfWanted(app, repo)
        assertNull(shadowOf(app).peekNextStartedService())

        ShadowVpnService.setPrepareResult(null)
        TunnelController.restoreIfWanted(app, repo)
        // With both the wish and consent, restoring reconnects.
        TestHost.waitFor("Connected") { state() == VpnState.Connected }
    }
}
