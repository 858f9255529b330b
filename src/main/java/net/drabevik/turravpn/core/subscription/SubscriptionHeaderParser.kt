/*
 * Turns raw subscription response header values into model values, each parser returning null when
 * the header is absent or unusable.
 */
package net.drabevik.turravpn.core.subscription

import android.util.Base64

import java.util.HashMap

import kotlin.text.Charsets

import net.drabevik.turravpn.core.model.SubscriptionUserInfo

/** Parsers for subscription response headers. */
object SubscriptionHeaderParser {

    fun parseUserInfo(header: String?): SubscriptionUserInfo? {
        if (header.isNullOrBlank()) return null
        val map = HashMap<String, Long>()
        // Example: "upload=10; total=100; expire=0" gives upload 10, download 0, total 100 and no
        // expiry; keys are lowercased, pairs without a numeric value are skipped, and a repeated
        // key keeps its last value.
        header.split(';').forEach { part ->
            val kv = part.split('=', limit = 2)
            if (kv.size == 2) {
                val key = kv[0].trim().lowercase()
                val value = kv[1].trim().toLongOrNull()
                if (value != null) map[key] = value
            }
        }
        if (map.isEmpty()) return null
        return SubscriptionUserInfo(
            upload = map["upload"] ?: 0L,
            download = map["download"] ?: 0L,
            total = map["total"] ?: 0L,
            expireUnix = map["expire"]?.takeIf { it > 0 },
        )
    }

    fun parseTitle(header: String?): String? {
        if (header.isNullOrBlank()) return null
        val trimmed = header.trim()
        val base64Prefix = "base64:"
        // The base64: prefix is matched ignoring case; undecodable content yields null instead of
        // the raw text.
        if (trimmed.startsWith(base64Prefix, ignoreCase = true)) {
            val encoded = trimmed.substring(base64Prefix.length)
            return runCatching {
                String(Base64.decode(encoded, Base64.DEFAULT), Charsets.UTF_8)
            }.getOrNull()?.trim()
        }
        return trimmed
    }

    /**
     * Only a plain integer such as "12" is accepted, and no range check is applied.
     */
    fun parseUpdateIntervalHours(header: String?): Int? =
        header?.trim()?.toIntOrNull()
}
