/*
 * Keeps one subscription in a JSON file in the app's files directory. save writes a meta object
 * (fields, optional traffic counters, timestamp) plus the raw body. load reads it back, optionally
 * checks it against an expected URL, rebuilds the model objects and reparses servers with the
 * injected parser. Errors in save and load are logged, not thrown.
 */
package net.drabevik.turravpn.core.subscription

import android.content.Context
import android.util.Log

import java.io.File

import kotlin.text.Charsets

import net.drabevik.turravpn.core.model.Subscription
import net.drabevik.turravpn.core.model.SubscriptionBundle
import net.drabevik.turravpn.core.model.SubscriptionUserInfo
import net.drabevik.turravpn.core.xray.XrayConfigParser

import org.json.JSONObject

/**
 * Local cache of a subscription (meta + raw body).
 * The raw body is persisted so the servers can be parsed again on load.
 */
class SubscriptionCache(
    context: Context,
    private val parser: XrayConfigParser,
) {
    /**
     * Only one cache entry exists at a time; every save replaces the whole file.
     */
    private val file = File(context.applicationContext.filesDir, FILE_NAME)

    fun save(bundle: SubscriptionBundle) {
        runCatching {
            val sub = bundle.subscription
            val ui = sub.userInfo
            val meta =
                JSONObject().apply {
                    put("url", sub.url)
                    put("title", sub.title)
                    put("supportUrl", sub.supportUrl)
                    put("updateIntervalHours", sub.updateIntervalHours)
                    if (ui != null) {
                        put("upload", ui.upload)
                        put("download", ui.download)
                        put("total", ui.total)
                        put("expireUnix", ui.expireUnix)
                    }
                    put("savedAt", System.currentTimeMillis())
                }
            val payload =
                JSONObject().apply {
                    put("meta", meta)
                    // The raw body is stored rather than parsed servers, so load reparses it with
                    // the current parser.
                    put("body", bundle.rawConfig)
                }
            file.writeText(payload.toString(), Charsets.UTF_8)
        }.onFailure { t ->
            Log.w(TAG, "cache save failed: ${t.message}")
        }
    }

    fun load(expectedUrl: String? = null): SubscriptionBundle? {
        if (!file.isFile) return null
        return runCatching {
            val root = JSONObject(file.readText(Charsets.UTF_8))
            val meta = root.getJSONObject("meta")
            val body = root.getString("body")
            val path = meta.optString("url")
            // These bare returns leave load itself with null, so a blank url or body counts as no
            // cache rather than a logged failure.
            if (path.isBlank() || body.isBlank()) return null
            // Match by exact URL or by the last path segment.
            if (!expectedUrl.isNullOrBlank()) {
                // Example: expected .../sub/abc/ and cached .../abc both reduce to the key abc
                // after trailing slashes are trimmed, so they match even across hosts; both
                // comparisons ignore case.
                val keyExpected = expectedUrl.trimEnd('/').substringAfterLast('/')
                val keyCached = path.trimEnd('/').substringAfterLast('/')
                val same = path.equals(expectedUrl, true) ||
                    (keyExpected.isNotBlank() && keyCached.isNotBlank() &&
                        keyExpected.equals(keyCached, true))
                if (!same) return null
            }
            // A missing, null, zero or negative expireUnix all become null.
            val expireUnix =
                if (meta.has("expireUnix") && !meta.isNull("expireUnix")) {
                    meta.optLong("expireUnix").takeIf { it > 0L }
                } else {
                    null
                }
            val userInfo =
                if (meta.has("upload") || meta.has("total") || expireUnix != null) {
                    SubscriptionUserInfo(
                        upload = meta.optLong("upload"),
                        download = meta.optLong("download"),
                        total = meta.optLong("total"),
                        expireUnix = expireUnix,
                    )
                } else {
                    null
                }
            // An absent title or supportUrl reads back as an empty string and becomes null; a
            // missing or non-positive interval also becomes null.
            val sub =
                Subscription(
                    url = path,
                    title = meta.optString("title").ifBlank { null },
                    supportUrl = meta.optString("supportUrl").ifBlank { null },
                    updateIntervalHours = meta.optInt("updateIntervalHours").takeIf { it > 0 },
                    userInfo = userInfo,
                )
            // A subscription whose isActive is false is discarded and reported as no cache.
            if (!sub.isActive) return null
            val servers = parser.parseServers(body)
            SubscriptionBundle(subscription = sub, rawConfig = body, servers = servers)
        }.onFailure { t ->
            Log.w(TAG, "cache load failed: ${t.message}")
        }.getOrNull()
    }

    fun clear() {
        // Delete failures are ignored, and a missing file is a no-op.
        runCatching { if (file.exists()) file.delete() }
    }

    companion object {
        private const val TAG = "SubscriptionCache"
        private const val FILE_NAME = "subscription_cache.json"
    }
}
