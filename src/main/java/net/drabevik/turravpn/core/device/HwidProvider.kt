package net.drabevik.turravpn.core.device

import android.content.Context
import android.os.Build
import android.provider.Settings
import java.util.UUID
import net.drabevik.turravpn.core.storage.CredentialStore

/**
 * Стабильный id устройства (HWID).
 *
 * Берём [Settings.Secure.ANDROID_ID] и детерминированно сводим его к
 * name-based UUID из "turraproxy:<id>".
 *
 * Если ANDROID_ID недоступен (пустой/известное общее значение), генерируем uuid4.
 * Полученный id пишется в [CredentialStore]['device_hwid'], чтобы он был стабилен
 * между запусками. Значение всегда отдаётся через [getHwid]; оно никогда не null.
 */
class HwidProvider(
    private val context: Context,
    private val store: CredentialStore
) {
    /** Human-readable "Производитель Модель". */
    val deviceModel: String =
        (Build.MANUFACTURER + " " + Build.MODEL).trim()

    /** Версия ОС (напр. "Android 14"). */
    val deviceOs: String = "Android ${Build.VERSION.RELEASE}"

    /**
     * Only the first call with nothing stored derives an id. Later calls return the stored one,
     * including a value set by regenerate().
     */
    fun getHwid(): String =
        store.get(STORE_KEY) ?: generateAndPersist()

    /** Новый случайный id — следующий [getHwid] отдаст его. */
    fun regenerate(): String {
        // The new id is always random and is never derived from ANDROID_ID.
        val id = UUID.randomUUID().toString()
        store.set(STORE_KEY, id)
        return id
    }

    private fun generateAndPersist(): String {
        // A random UUID is used when ANDROID_ID is unusable, so the result is never null.
        val id = stableId() ?: UUID.randomUUID().toString()
        store.set(STORE_KEY, id)
        return id
    }

    @Suppress("HardwareIds")
    private fun stableId(): String? {
        // A failed lookup becomes null and so takes the random-UUID path.
        val androidId = runCatching {
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        }.getOrNull()
        // Это значение ANDROID_ID общее для многих устройств — как id не годится.
        if (androidId.isNullOrBlank() || androidId == "9774d56d682e549c") return null
        // Детерминированный name-based UUID из "turraproxy:<id>" вместо сырого ANDROID_ID.
        val name = "turraproxy:$androidId".toByteArray(Charsets.UTF_8)
        // nameUUIDFromBytes is deterministic (version 3, MD5), so the same ANDROID_ID always gives
        // the same id.
        return UUID.nameUUIDFromBytes(name).toString()
    }

    private companion object {
        const val STORE_KEY = "device_hwid"
    }
}
