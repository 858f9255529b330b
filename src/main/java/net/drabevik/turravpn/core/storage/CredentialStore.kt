package net.drabevik.turravpn.core.storage

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

/**
 * Storage for sensitive values (subscription URL, auto-login token, guest account email,
 * purchase tokens).
 *
 * Primary store is EncryptedSharedPreferences — backed by Android Keystore and AES-256-GCM.
 * If it cannot be created, the secure file is wiped and creation is retried once; if that
 * still fails, the plain SharedPreferences are used as the primary store instead.
 *
 * A parallel *plain* SharedPreferences mirrors the keys in MIRRORED_KEYS (URL, email,
 * selected server id, guest tokens). Reads of those keys fall back to the mirror when the
 * primary store has no value.
 *
 * Auto-login password / long-lived "remember me" creds are NOT mirrored.
 */
class CredentialStore(context: Context) {

    /**
     * The application context is held so the store does not keep a caller's Activity alive.
     */
    private val appCtx = context.applicationContext

    private val plain: SharedPreferences =
        appCtx.getSharedPreferences(PLAIN_PREFS, Context.MODE_PRIVATE)

    /**
     * Volatile because it is written inside the lazy initializer and read by purgePlainSecrets,
     * which may run on another thread.
     */
    @Volatile private var usingFallback = false

    /**
     * Lazy, so the Keystore-backed store is opened, and may fail, only on first use. usingFallback
     * is settled only after this resolves.
     */
    private val prefs: SharedPreferences by lazy { openSecureOrFallback() }

    private fun openSecureOrFallback(): SharedPreferences {
        // First attempt.
        try {
            return createEncrypted()
        } catch (e: Exception) {
            Log.e(TAG, "EncryptedSharedPreferences create failed, wiping once", e)
        }

        // Wipe and retry once.
        runCatching { appCtx.deleteSharedPreferences(SECURE_PREFS) }

        return try {
            createEncrypted()
        } catch (e: Exception) {
            Log.e(TAG, "EncryptedSharedPreferences still broken — plain fallback", e)
            usingFallback = true
            // From here prefs and plain are the same file, so mirrored writes hit it twice and
            // purgePlainSecrets must not run.
            plain
        }
    }

    private fun createEncrypted(): SharedPreferences {
        val masterKey = MasterKey.Builder(appCtx)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        return EncryptedSharedPreferences.create(
            appCtx,
            SECURE_PREFS,
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    }

    fun get(key: String): String? {
        // A read that throws counts as missing, so mirrored keys can still be served from plain.
        val fromPrimary = try {
            prefs.getString(key, null)
        } catch (e: Exception) {
            Log.w(TAG, "prefs.get($key) failed: ${e.message}")
            null
        }

        // Only mirrored keys may be read back out of the plain mirror.
        if (!fromPrimary.isNullOrBlank()) return fromPrimary
        // A blank primary value counts as missing too. Non-mirrored keys never fall through to
        // plain.
        if (key !in MIRRORED_KEYS) return null
        return runCatching { plain.getString(key, null) }.getOrNull()
    }

    fun set(key: String, value: String) {
        try {
            prefs.edit().putString(key, value).apply()
        } catch (e: Exception) {
            Log.w(TAG, "prefs.set($key) failed: ${e.message}")
        }
        // The plain mirror is kept in lockstep ONLY for the keys we explicitly mirror
        // (URL / email / token / server_id — see MIRRORED_KEYS).
        if (key in MIRRORED_KEYS) {
            runCatching { plain.edit().putString(key, value).apply() }
        }
    }

    fun delete(key: String) {
        try {
            prefs.edit().remove(key).apply()
        } catch (e: Exception) {
            Log.w(TAG, "prefs.delete($key) failed: ${e.message}")
        }
        if (key in MIRRORED_KEYS) {
            runCatching { plain.edit().remove(key).apply() }
        }
    }

    /**
     * Moves any `guest_cabinet_password` / `guest_auto_login_token` left in the plain
     * prefs into the encrypted store and removes them from plain, without touching the
     * mirrored keys. Does nothing while running on the plain fallback.
     */
    fun purgePlainSecrets() {
        // Touch the lazy delegate so usingFallback is resolved before we branch.
        runCatching { prefs }
        if (usingFallback) return
        for (key in NOT_MIRRORED_SECRETS) {
            val legacy = runCatching { plain.getString(key, null) }.getOrNull() ?: continue
            // Migrate to primary before erasing plain — primary is healthy here.
            val existingPrimary = runCatching { prefs.getString(key, null) }.getOrNull()
            // An existing primary value wins, and the plain copy is simply dropped.
            if (existingPrimary.isNullOrBlank()) {
                // commit rather than apply, so its result decides whether the plain copy may be
                // erased. On failure the plain copy stays for the next call.
                val migrated = runCatching { prefs.edit().putString(key, legacy).commit() }
                    .getOrDefault(false)
                if (!migrated) continue
            }
            runCatching { plain.edit().remove(key).apply() }
        }
    }

    companion object {
        private const val TAG = "CredentialStore"
        private const val SECURE_PREFS = "turravpn_secure"
        private const val PLAIN_PREFS = "turravpn_plain_mirror"

        /**
         * Keys whose values are also kept in the plain mirror storage.
         */
        private val MIRRORED_KEYS = setOf(
            "subscription_url",
            "selected_server_id",
            "device_hwid",
            "guest_account_email",
            "guest_purchase_token",
            "guest_purchase_tokens",
            "guest_pending_tokens",
        )

        /** Secrets that are not mirrored; plain copies are moved out by purgePlainSecrets. */
        private val NOT_MIRRORED_SECRETS = setOf(
            "guest_cabinet_password",
            "guest_auto_login_token",
        )
    }
}
