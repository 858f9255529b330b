/*
 * Saves a parsed subscription bundle through SubscriptionCache and reads it back, using the
 * Robolectric application context. It checks that the saved copy is found by its full link or by
 * the link's last path segment, and that a different link finds nothing. It also checks that an
 * expired copy loads as null, and that after clear() a load with no argument gives null.
 */
package net.drabevik.turravpn.core

import androidx.test.core.app.ApplicationProvider
import net.drabevik.turravpn.core.model.Subscription
import net.drabevik.turravpn.core.model.SubscriptionBundle
import net.drabevik.turravpn.core.model.SubscriptionUserInfo
import net.drabevik.turravpn.core.subscription.SubscriptionCache
import net.drabevik.turravpn.core.xray.XrayConfigParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SubscriptionCacheTest {
    private val parser = XrayConfigParser()
    private val cache = SubscriptionCache(ApplicationProvider.getApplicationContext(), parser)

    /**
     * Builds a one-server bundle for the same link. Its user info reports 5 uploaded and 6
     * downloaded, so used comes out as 11. expireUnix is in seconds, matching the
     * currentTimeMillis / 1000 the test passes.
     */
    private fun bundle(expireUnix: Long): SubscriptionBundle {
        val body = "[" + xrayProfile("🇳🇱 NL", "nl.example") + "]"
        val info = SubscriptionUserInfo(upload = 5, download = 6, total = 100, expireUnix = expireUnix)
        return SubscriptionBundle(Subscription("https://sub.vpnprovider.example/abc", "Turra", userInfo = info), body, parser.parseServers(body))
    }

    @Test
    fun savedCopyLoadsByUrlOrCodeAndNotWhenExpired() {
        cache.save(bundle(System.currentTimeMillis() / 1000 + 86_400))
        val loaded = cache.load("https://sub.vpnprovider.example/abc")!!
        assertEquals("Turra", loaded.subscription.title)
        assertEquals(11L, loaded.subscription.userInfo?.used)
        assertEquals(listOf("🇳🇱 NL"), loaded.servers.map { it.tag })
        // The last path segment identifies the subscription, so the short code finds it too.
        assertEquals("Turra", cache.load("abc")?.subscription?.title)
        assertNull(cache.load("https://sub.vpnprovider.example/other"))

        // After saving a bundle whose expiry is 60 seconds in the past, the same link loads
        // nothing.
        cache.save(bundle(System.currentTimeMillis() / 1000 - 60))
        assertNull(cache.load("https://sub.vpnprovider.example/abc"))
        cache.clear()
        assertNull(cache.load())
    }
}
