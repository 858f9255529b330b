/*
 * Passes a generated XRay config JSON to a reader holding a token. put keeps the config in memory,
 * writes it to an encrypted file and returns a token for the EXTRA_TOKEN intent extra. take hands
 * back the in-memory copy once, then falls back to decrypting the last saved file, so a config can
 * be read again later or in a new process. A separate SharedPreferences flag records whether the
 * VPN should be up, and clearLast deletes the file and resets that flag.
 */
package net.drabevik.turravpn.vpn

import android.content.Context
import android.util.Log

import androidx.security.crypto.EncryptedFile
import androidx.security.crypto.MasterKey

import java.io.File
import java.util.concurrent.atomic.AtomicReference

/**
 * Передаёт сгенерированный XRay-конфиг по intent-токену.
 *
 * Конфиг держится in-memory; последний конфиг также сохраняется в
 * [EncryptedFile] внутри filesDir (AES256-GCM, ключ через [MasterKey]).
 */
object PendingXrayConfig {
    private const val TAG = "PendingXrayConfig"
    private const val LEGACY_FILE = "pending-xray.json"
    private const val LAST_FILE = "last-xray.enc"
    private const val PREFS = "turravpn_vpn_state"
    private const val KEY_WANT_ON = "want_on"

    const val EXTRA_TOKEN = "xray_config_token"

    /**
     * Holds at most one config. A later put replaces it, and take clears it with getAndSet so that
     * only one caller receives the in-memory copy.
     */
    private val mem = AtomicReference<String?>(null)
    @Volatile
    private var tokenSeq = 0L

    fun put(context: Context, configJson: String): String {
        mem.set(configJson)
        tokenSeq += 1
        // The token has the form t<millis>-<seq>. take checks it only for blankness and never
        // matches it against a stored value.
        val token = "t${System.currentTimeMillis()}-$tokenSeq"
        // The file is written on the calling thread. A write failure is only logged, and the token
        // is still returned.
        saveLast(context, configJson)
        return token
    }

    fun take(context: Context, token: String?): String? {
        if (token.isNullOrBlank()) return null
        // Memory is read first. When it is empty, such as on a second take or after a process
        // restart, the saved file is decrypted instead.
        mem.getAndSet(null)?.let { return it }
        return loadLast(context)
    }

    fun loadLast(context: Context): String? = runCatching {
        val file = File(context.filesDir, LAST_FILE)
        // This return leaves loadLast with null from inside runCatching. Decryption and IO errors
        // are logged and also give null, as does blank content.
        if (!file.isFile) return null
        encrypted(context, file).openFileInput().use { input ->
            String(input.readBytes(), Charsets.UTF_8)
        }
    }.onFailure { Log.w(TAG, "load last config: ${it.message}") }
        .getOrNull()
        ?.takeIf { it.isNotBlank() }

    fun clearLast(context: Context) {
        runCatching { File(context.filesDir, LAST_FILE).delete() }
        // Clearing the file also resets the want-on flag, so the config and the flag are dropped
        // together.
        setWantOn(context, false)
    }

    /** Пользователь хочет, чтобы VPN был поднят. */
    fun isWantOn(context: Context): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getBoolean(KEY_WANT_ON, false)

    fun setWantOn(context: Context, on: Boolean) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_WANT_ON, on)
            .apply()
    }

    private fun saveLast(context: Context, configJson: String) {
        // The older plaintext file name is removed every time a new config is saved.
        runCatching { File(context.filesDir, LEGACY_FILE).delete() }
        runCatching {
            val file = File(context.filesDir, LAST_FILE)
            // The old file is deleted first because EncryptedFile refuses to open output over a
            // file that already exists.
            if (file.exists()) file.delete()
            encrypted(context, file).openFileOutput().use { output ->
                output.write(configJson.toByteArray(Charsets.UTF_8))
            }
        }.onFailure { Log.w(TAG, "save last config: ${it.message}") }
    }

    private fun encrypted(context: Context, file: File): EncryptedFile {
        // The master key is rebuilt on every read and write. It uses the library's default alias,
        // so both paths resolve to the same keystore key.
        val masterKey = MasterKey.Builder(context.applicationContext)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        return EncryptedFile.Builder(
            context.applicationContext,
            file,
            masterKey,
            EncryptedFile.FileEncryptionScheme.AES256_GCM_HKDF_4KB,
        ).build()
    }
}
