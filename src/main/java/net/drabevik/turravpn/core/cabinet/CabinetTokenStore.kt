/*
 * Keeps cabinet session values, a CSRF token and in-progress purchase records as string entries in
 * a CredentialStore, one key per item. The token and URL properties read and write the store on
 * every access, so the object itself caches nothing. Each pending record kind is serialized as a
 * small JSON object under its own key, so several kinds can be held at once, and saving a kind
 * replaces its earlier entry.
 */
package net.drabevik.turravpn.core.cabinet

import java.security.SecureRandom
import net.drabevik.turravpn.core.storage.CredentialStore
import org.json.JSONObject

/** Cabinet tokens, session subscription URL, CSRF token and pending purchases, kept in CredentialStore. */
class CabinetTokenStore(private val store: CredentialStore) {
    /**
     * Assigning null or a blank string deletes the key instead of storing it; refreshToken and
     * sessionSubscriptionUrl follow the same rule.
     */
    var accessToken: String?
        get() = store.get("cabinet_access")
        set(v) { if (v.isNullOrBlank()) store.delete("cabinet_access") else store.set("cabinet_access", v) }

    var refreshToken: String?
        get() = store.get("cabinet_refresh")
        set(v) { if (v.isNullOrBlank()) store.delete("cabinet_refresh") else store.set("cabinet_refresh", v) }

    var sessionSubscriptionUrl: String?
        get() = store.get("cabinet_session_sub")
        set(v) { if (v.isNullOrBlank()) store.delete("cabinet_session_sub") else store.set("cabinet_session_sub", v) }

    /** Returns the stored CSRF token, creating a random 32-byte hex token on first use. */
    fun ensureCsrf(): String {
        // An existing token is returned unchanged, so repeated calls yield the same value until
        // clearAll deletes it.
        store.get("cabinet_csrf")?.let { return it }
        val b = ByteArray(32); SecureRandom().nextBytes(b)
        // Each byte becomes two lowercase hex digits, giving a 64-character token; a negative byte
        // is formatted as its unsigned value, e.g. -1 becomes ff.
        val token = b.joinToString("") { "%02x".format(it) }
        store.set("cabinet_csrf", token); return token
    }

    // ─── pending purchases and payment meta; unreadable entries load as null ───
    fun savePending(p: PendingPurchase) { store.set("cabinet_pending", JSONObject().apply {
        // Prices are kept as integer kopeks; these key names must match the ones loadPending
        // reads.
        put("tariffId", p.tariffId); put("periodDays", p.periodDays); put("priceKopeks", p.priceKopeks)
    }.toString()) }
    /**
     * JSONObject throws on malformed text and getInt throws on a missing or non-numeric field;
     * runCatching turns either into null, and the bad entry stays stored until cleared.
     */
    fun loadPending(): PendingPurchase? = store.get("cabinet_pending")?.let { raw ->
        runCatching { JSONObject(raw).let { PendingPurchase(it.getInt("tariffId"), it.getInt("periodDays"), it.getInt("priceKopeks")) } }.getOrNull()
    }
    fun clearPending() { store.delete("cabinet_pending") }

    fun savePendingTraffic(p: PendingTrafficPurchase) { store.set("cabinet_pending_traffic", JSONObject().apply {
        put("gb", p.gb); put("priceKopeks", p.priceKopeks)
    }.toString()) }
    fun loadPendingTraffic(): PendingTrafficPurchase? = store.get("cabinet_pending_traffic")?.let { raw ->
        runCatching { JSONObject(raw).let { PendingTrafficPurchase(it.getInt("gb"), it.getInt("priceKopeks")) } }.getOrNull()
    }
    fun clearPendingTraffic() { store.delete("cabinet_pending_traffic") }

    fun savePendingDevices(p: PendingDevicePurchase) { store.set("cabinet_pending_devices", JSONObject().apply {
        put("devices", p.devices); put("priceKopeks", p.priceKopeks)
    }.toString()) }
    fun loadPendingDevices(): PendingDevicePurchase? = store.get("cabinet_pending_devices")?.let { raw ->
        runCatching { JSONObject(raw).let { PendingDevicePurchase(it.getInt("devices"), it.getInt("priceKopeks")) } }.getOrNull()
    }
    fun clearPendingDevices() { store.delete("cabinet_pending_devices") }

    fun savePendingTopUp(p: PendingBalanceTopUp) { store.set("cabinet_pending_topup", JSONObject().apply {
        put("amountKopeks", p.amountKopeks); put("previousBalance", p.previousBalance)
    }.toString()) }
    fun loadPendingTopUp(): PendingBalanceTopUp? = store.get("cabinet_pending_topup")?.let { raw ->
        runCatching { JSONObject(raw).let { PendingBalanceTopUp(it.getInt("amountKopeks"), it.getInt("previousBalance")) } }.getOrNull()
    }
    fun clearPendingTopUp() { store.delete("cabinet_pending_topup") }

    fun savePaymentMeta(m: PaymentMeta) { store.set("cabinet_payment_meta", JSONObject().apply {
        put("method", m.method); put("paymentId", m.paymentId); put("paymentUrl", m.paymentUrl)
    }.toString()) }
    /**
     * getString needs all three fields present; a single missing one makes the whole result null.
     */
    fun loadPaymentMeta(): PaymentMeta? = store.get("cabinet_payment_meta")?.let { raw ->
        runCatching { JSONObject(raw).let { PaymentMeta(it.getString("method"), it.getString("paymentId"), it.getString("paymentUrl")) } }.getOrNull()
    }
    fun clearPaymentMeta() { store.delete("cabinet_payment_meta") }

    // ─── landing purchase token ───
    fun saveLandingToken(token: String) { store.set("landing_purchase_token", token) }
    /**
     * Stored as a raw string, not JSON, so it comes back exactly as saved.
     */
    fun loadLandingToken(): String? = store.get("landing_purchase_token")
    fun clearLandingToken() { store.delete("landing_purchase_token") }

    /** Removes everything this store keeps. */
    fun clearAll() {
        // Assigning null goes through the property setters, which delete the keys.
        accessToken = null; refreshToken = null; sessionSubscriptionUrl = null
        // Deleting the CSRF key makes the next ensureCsrf call generate a fresh token.
        store.delete("cabinet_csrf"); clearPending(); clearPendingTraffic(); clearPendingDevices(); clearPendingTopUp(); clearPaymentMeta(); clearLandingToken()
    }
}
