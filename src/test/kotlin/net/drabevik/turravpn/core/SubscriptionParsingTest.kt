/*
 * Checks that XrayConfigParser turns a subscription body into Server entries. The body may be a
 * JSON array of full Xray configs or Base64 of newline-separated share links, and HTML or blank
 * answers must raise XrayParseException. The parsed servers also go through
 * ServerKinds.withoutRemnaAuto and LockedTeasers.markFromSubscription, and
 * SubscriptionHeaderParser is checked on user-info and title header values. SubscriptionCacheTest
 * and XrayConfigTest build their bodies with xrayProfile as well.
 */
package net.drabevik.turravpn.core

import android.util.Base64
import net.drabevik.turravpn.core.model.LockedTeasers
import net.drabevik.turravpn.core.model.ServerKinds
import net.drabevik.turravpn.core.subscription.SubscriptionHeaderParser
import net.drabevik.turravpn.core.xray.XrayConfigParser
import net.drabevik.turravpn.core.xray.XrayParseException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A subscription body as the server sends it: one full Xray config per server. */
fun xrayProfile(remarks: String, host: String, port: Int = 443) = """
    {"remarks":"$remarks","outbounds":[
      {"tag":"proxy","protocol":"vless","settings":{"vnext":[{"address":"$host","port":$port,"users":[{"id":"u"}]}]},
       "streamSettings":{"network":"ws"}},
      {"tag":"direct","protocol":"freedom"}],
     "routing":{"rules":[{"type":"field","outboundTag":"proxy","network":"tcp,udp"}]}}
""".trimIndent()

@RunWith(RobolectricTestRunner::class)
class SubscriptionParsingTest {
    private val parser = XrayConfigParser()

    // Two configs share a remark, so the second gets the tag suffix #2 while its displayName keeps
    // the bare remark. The test expects NL for the flag remarks, and DE with city Frankfurt,
    // without the trailing 2, for the plain-text one.
    @Test
    fun jsonConfigListGivesServersWithCountryHostAndDistinctTags() {
        val body = "[" + listOf(
            xrayProfile("🇳🇱 Netherlands", "nl.example", 8443),
            xrayProfile("🇳🇱 Netherlands", "nl2.example"),
            xrayProfile("Germany - Frankfurt 2", "de.example"),
        ).joinToString(",") + "]"
        val servers = parser.parseServers(body)
        assertEquals(listOf("🇳🇱 Netherlands", "🇳🇱 Netherlands #2", "Germany - Frankfurt 2"), servers.map { it.tag })
        assertEquals("🇳🇱 Netherlands", servers[1].displayName)
        with(servers[0]) {
            assertEquals("NL", countryCode)
            assertEquals("nl.example", host)
            assertEquals(8443, port)
            // The protocol string joins the outbound protocol with the streamSettings network from
            // xrayProfile, here vless and ws.
            assertEquals("vless/ws", protocol)
            assertTrue(configJson.contains("nl.example"))
        }
        assertEquals("DE", servers[2].countryCode)
        assertEquals("Frankfurt", servers[2].city)
    }

    // The whole body is Base64 of two links joined by a newline, and the ss link carries Base64 of
    // method:password before the @. The parser is expected to undo both layers, take the port
    // after the host, and carry pbk into publicKey and the password into the built config.
    @Test
    fun base64ShareLinksAreParsedIntoProfiles() {
        val links = listOf(
            "vless://uuid-1@de.example:443?type=tcp&security=reality&sni=x.example&pbk=k#%F0%9F%87%A9%F0%9F%87%AA%20Germany",
            "ss://" + Base64.encodeToString("aes-256-gcm:secret".toByteArray(), Base64.NO_WRAP) + "@fi.example:8388#Finland",
        ).joinToString("\n")
        val body = Base64.encodeToString(links.toByteArray(), Base64.NO_WRAP)
        val servers = parser.parseServers(body)
        assertEquals(2, servers.size)
        assertEquals("DE", servers[0].countryCode)
        assertEquals("de.example", servers[0].host)
        assertEquals("vless", servers[0].protocol)
        assertTrue(servers[0].configJson.contains("\"publicKey\":\"k\""))
        assertEquals("shadowsocks", servers[1].protocol)
        assertEquals(8388, servers[1].port)
        assertTrue(servers[1].configJson.contains("\"password\":\"secret\""))
    }

    // The remark starting with Автовыбор is expected to be dropped. The 🔒 remark and the one
    // containing только платно stay, in order, but are marked locked with their configJson emptied
    // so they cannot be connected.
    @Test
    fun lockedRemarksAreMarkedAndAutoBalancersDropped() {
        val body = "[" + listOf(
            xrayProfile("🇸🇪 Sweden", "se.example"),
            xrayProfile("🔒 Japan", "jp.example"),
            xrayProfile("США только платно", "us.example"),
            xrayProfile("Автовыбор Wi-Fi", "auto.example"),
        ).joinToString(",") + "]"
        // The order AppRepository.applyBundle uses.
        val shown = LockedTeasers.markFromSubscription(ServerKinds.withoutRemnaAuto(parser.parseServers(body)))
        assertEquals(listOf("🇸🇪 Sweden", "🔒 Japan", "США только платно"), shown.map { it.tag })
        assertEquals(listOf(false, true, true), shown.map { it.isLocked })
        assertTrue(shown.filter { it.isLocked }.all { it.configJson.isEmpty() })
    }

    // A body that is an HTML page and one made only of spaces both fail with XrayParseException
    // instead of giving an empty list.
    @Test
    fun htmlAnswerIsRefused() {
        val e = runCatching { parser.parseServers("<!DOCTYPE html><html><body>login</body></html>") }.exceptionOrNull()
        assertTrue(e is XrayParseException)
        assertTrue(runCatching { parser.parseServers("   ") }.exceptionOrNull() is XrayParseException)
    }

    @Test
    fun userInfoAndTitleHeaders() {
        // Expiry values are Unix seconds. One an hour in the past gives isExpired true and
        // daysLeft 0. used is upload plus download, 100 + 200 = 300, which over a total of 1000
        // gives a usedFraction of 0.3.
        val past = System.currentTimeMillis() / 1000 - 3600
        val expired = SubscriptionHeaderParser.parseUserInfo("upload=100; download=200; total=1000; expire=$past")!!
        assertEquals(300L, expired.used)
        assertEquals(0.3, expired.usedFraction, 1e-9)
        assertTrue(expired.isExpired)
        assertEquals(0, expired.daysLeft)
        // An expiry 25 hours ahead gives daysLeft 2, so a part day counts as a whole one. A total
        // of zero is still accepted as an active subscription.
        val future = System.currentTimeMillis() / 1000 + 25 * 3600
        val active = SubscriptionHeaderParser.parseUserInfo("upload=0; download=0; total=0; expire=$future")!!
        assertFalse(active.isExpired)
        assertEquals(2, active.daysLeft)
        // A value with no key=value pairs yields null rather than an empty info.
        assertNull(SubscriptionHeaderParser.parseUserInfo("garbage"))
        // A title prefixed with base64: is decoded back to the same UTF-8 text, and a plain title
        // is trimmed.
        val b64 = Base64.encodeToString("Турра Про".toByteArray(), Base64.NO_WRAP)
        assertEquals("Турра Про", SubscriptionHeaderParser.parseTitle("base64:$b64"))
        assertEquals("Plain", SubscriptionHeaderParser.parseTitle(" Plain "))
    }
}
