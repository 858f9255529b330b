/*
 * Pins which links the app accepts. Subscription input is normalised to an https link on the
 * expected host, and the trust check on raw input must agree with the safety check before saving.
 * Look-alike hosts, with the trusted name as the start of another domain or glued to another
 * label, and plain http are refused. It also covers picking a subscription link out of received
 * text, building a deep-link payload, telling private LAN addresses from public ones, and
 * requiring https on a listed host for payment and APK links.
 */
package net.drabevik.turravpn.core

import net.drabevik.turravpn.core.activation.HappDeviceReceiver
import net.drabevik.turravpn.core.cabinet.PaymentSecurity
import net.drabevik.turravpn.core.subscription.SubscriptionUrlNormalizer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class LinkTrustTest {
    @Test
    fun trustedLinksNormaliseAndPassBothChecks() {
        // Four input shapes normalise to one form: a bare code, a host without scheme, a link
        // under /sub/ on another listed host, and a URL-encoded sub parameter of the app's own
        // scheme.
        assertEquals("https://sub.vpnprovider.example/abc123", SubscriptionUrlNormalizer.normalize("abc123"))
        assertEquals("https://sub.vpnprovider.example/x", SubscriptionUrlNormalizer.normalize("sub.vpnprovider.example/x"))
        assertEquals("https://sub.vpnprovider.example/k", SubscriptionUrlNormalizer.normalize("https://cab.vpnprovider.example/sub/k"))
        assertEquals("https://sub.vpnprovider.example/d", SubscriptionUrlNormalizer.normalize("turravpn://import?sub=https%3A%2F%2Fsub.vpnprovider.example%2Fd"))
        // A second listed host and a bare code are trusted too.
        for (link in listOf("https://sub.vpnprovider.example/abc", "https://vpnprovider-alt.example/s/1", "abc123")) {
            assertTrue(link, PaymentSecurity.isTrustedSubscriptionInput(link))
            // What the normaliser trusts, the check before saving accepts too.
            assertTrue(link, PaymentSecurity.isSafeSubscriptionUrl(SubscriptionUrlNormalizer.normalize(link)))
        }
    }

    @Test
    fun lookAlikeHostsAndHttpAreRefused() {
        for (link in listOf(
            "https://sub.vpnprovider.example.evil.io/abc",
            "https://evilvpnprovider.example/abc",
            "https://sub.other.example/abc",
        )) {
            assertFalse(link, PaymentSecurity.isTrustedSubscriptionInput(link))
            assertFalse(link, PaymentSecurity.isSafeSubscriptionUrl(link))
        }
        // http input yields no normalised link at all, not an upgraded https one.
        assertNull(SubscriptionUrlNormalizer.normalize("http://sub.vpnprovider.example/abc"))
        assertFalse(PaymentSecurity.isTrustedSubscriptionInput("http://sub.vpnprovider.example/abc"))
        assertFalse(PaymentSecurity.isSafeSubscriptionUrl("http://sub.vpnprovider.example/abc"))
        // Blank input is not trusted.
        assertFalse(PaymentSecurity.isTrustedSubscriptionInput("   "))
    }

    @Test
    fun aLinkSentFromHappIsTakenOnlyWhenTrusted() {
        // Of the lines sent, only the trusted URL is picked, even with an untrusted one after it.
        val sent = listOf("Happ", "subscription: https://sub.vpnprovider.example/demo\nhttps://evil.example/x")
        assertEquals("https://sub.vpnprovider.example/demo", HappDeviceReceiver.pickSubscriptionUrl(sent))
        // A lone look-alike link gives null.
        assertNull(HappDeviceReceiver.pickSubscriptionUrl(listOf("https://sub.vpnprovider.example.evil.io/demo")))
        // The payload built from the three arguments starts with the receiver's deep-link prefix.
        assertTrue(HappDeviceReceiver.buildPayload("12345", "192.168.1.5", 40000).startsWith(HappDeviceReceiver.DEEPLINK_PREFIX))
        assertTrue(HappDeviceReceiver.isPrivateLan(java.net.InetAddress.getByName("192.168.1.5")))
        assertFalse(HappDeviceReceiver.isPrivateLan(java.net.InetAddress.getByName("8.8.8.8")))
    }

    @Test
    fun paymentAndApkUrlsNeedHttpsOnAListedHost() {
        assertTrue(PaymentSecurity.isSafePaymentUrl("https://pay.platega.io/p/1"))
        assertFalse(PaymentSecurity.isSafePaymentUrl("http://pay.platega.io/p/1"))
        assertFalse(PaymentSecurity.isSafePaymentUrl("https://platega.io.evil.example/p"))
        assertTrue(PaymentSecurity.isSafeApkUrl("https://updates.vpnapp.example/downloads/VpnApp.apk"))
        // An .apk ending in the query string does not make a zip link count as an APK.
        assertFalse(PaymentSecurity.isSafeApkUrl("https://updates.vpnapp.example/downloads/VpnApp.zip?x=.apk"))
        assertFalse(PaymentSecurity.isSafeApkUrl("https://evil.example/VpnApp.apk"))
    }
}
