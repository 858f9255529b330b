/*
 * Checks XrayConfigParser.buildRunnableConfig, which wraps a subscription profile into a config
 * with a single tun inbound, DNS rules and optional bypass rules. It also checks SmartBalancer,
 * which gathers Wi-Fi and LTE servers into a pool and builds a balancer config from it. The
 * balancer output is fed back into buildRunnableConfig to show that the two stages chain.
 */
package net.drabevik.turravpn.core

import net.drabevik.turravpn.core.model.Server
import net.drabevik.turravpn.core.xray.BypassRules
import net.drabevik.turravpn.core.xray.SmartBalancer
import net.drabevik.turravpn.core.xray.XrayConfigParser
import net.drabevik.turravpn.core.xray.XrayParseException
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class XrayConfigTest {
    private val parser = XrayConfigParser()

    /**
     * Lists the elements of a JSONArray as JSONObjects, and throws if any element is not an
     * object.
     */
    private fun JSONArray.objects() = (0 until length()).map { getJSONObject(it) }

    @Test
    fun runnableConfigHasTunInboundAndRuBypassOnlyWhenAsked() {
        // With bypassRu on, some rule's domain list must contain the first entry of
        // BypassRules.domains. A dns-out outbound must also exist, because a rule sends traffic to
        // that tag.
        val on = JSONObject(parser.buildRunnableConfig(xrayProfile("NL", "nl.example"), bypassRu = true))
        val inbounds = on.getJSONArray("inbounds")
        assertEquals(1, inbounds.length())
        assertEquals("tun", inbounds.getJSONObject(0).getString("protocol"))
        val rules = on.getJSONObject("routing").getJSONArray("rules").objects()
        // DNS hijack and DoT block come first, the catch-all to the proxy stays last.
        assertEquals("block", rules[0].getString("outboundTag"))
        assertEquals("dns-out", rules[1].getString("outboundTag"))
        assertEquals("proxy", rules.last().getString("outboundTag"))
        val firstDomain = BypassRules.domains.first()
        assertTrue(rules.any { it.optJSONArray("domain")?.toString()?.contains(firstDomain) == true })
        assertTrue(on.getJSONArray("outbounds").objects().any { it.getString("tag") == "dns-out" })

        // With bypassRu off, no rule lists that domain.
        val off = JSONObject(parser.buildRunnableConfig(xrayProfile("NL", "nl.example"), bypassRu = false))
        val offRules = off.getJSONObject("routing").getJSONArray("rules").objects()
        assertFalse(offRules.any { it.optJSONArray("domain")?.toString()?.contains(firstDomain) == true })
        // A JSON array of numbers is not a profile object, so building from it fails with
        // XrayParseException.
        assertTrue(runCatching { parser.buildRunnableConfig("[1,2]") }.exceptionOrNull() is XrayParseException)
    }

    /**
     * Builds a Server whose configJson is a real xrayProfile for the host, with port 443 and no
     * country unless one is given.
     */
    private fun server(name: String, host: String, country: String? = null) =
        Server(tag = name, displayName = name, configJson = xrayProfile(name, host), host = host, port = 443, countryCode = country)

    @Test
    fun smartPoolTakesWifiAndLteServersAndBuildsABalancer() {
        val servers = listOf(
            server("NL Wi-Fi", "nl.example", "NL"),
            server("DE Wi-Fi", "de.example", "DE"),
            server("RU LTE", "ru.example", "RU"),
            server("Игровой Wi-Fi", "game.example"),
            server("Plain", "plain.example"),
        )
        // Tags are numbered per kind in list order: wifi-1 and wifi-2, then lte-1. The Wi-Fi
        // server without a country code and the plain one are expected to stay out of the pool.
        // serverFor maps a tag back to its Server.
        val pool = SmartBalancer.pool(servers)
        assertEquals(listOf("wifi-1", "wifi-2", "lte-1"), pool.members.map { it.outboundTag })
        assertEquals("RU LTE", pool.serverFor("lte-1")?.tag)

        // On a cellular network the fallback is the LTE member, and the pool's outbounds come
        // first in the built config. The first routing rule sends traffic to the balancer.
        val cellular = JSONObject(SmartBalancer.build(pool, SmartBalancer.NetworkKind.Cellular, emptyList()))
        val balancer = cellular.getJSONObject("routing").getJSONArray("balancers").getJSONObject(0)
        assertEquals("lte-1", balancer.getString("fallbackTag"))
        assertEquals(listOf("wifi-1", "wifi-2", "lte-1"), cellular.getJSONArray("outbounds").objects().map { it.getString("tag") }.take(3))
        assertEquals(SmartBalancer.BALANCER_TAG, cellular.getJSONObject("routing").getJSONArray("rules").getJSONObject(0).getString("balancerTag"))
        // A remembered server that is in the pool wins the fallback.
        val remembered = JSONObject(SmartBalancer.build(pool, SmartBalancer.NetworkKind.Wifi, listOf("gone", "DE Wi-Fi")))
        // The name gone is not in the pool and is passed over, so DE Wi-Fi, mapped to wifi-2,
        // becomes the Wi-Fi fallback ahead of wifi-1.
        assertEquals("wifi-2", remembered.getJSONObject("routing").getJSONArray("balancers").getJSONObject(0).getString("fallbackTag"))
        // The built config still runs through the tunnel builder.
        assertTrue(parser.buildRunnableConfig(remembered.toString()).contains("\"balancerTag\":\"smart\""))
    }

    @Test
    fun emptySmartPoolIsRefused() {
        // A locked server is not taken into the pool, so this pool is empty and build refuses it
        // with IllegalArgumentException.
        val pool = SmartBalancer.pool(listOf(Server(tag = "locked", isLocked = true)))
        assertTrue(pool.isEmpty)
        assertTrue(runCatching { SmartBalancer.build(pool, SmartBalancer.NetworkKind.Wifi, emptyList()) }.exceptionOrNull() is IllegalArgumentException)
    }
}
