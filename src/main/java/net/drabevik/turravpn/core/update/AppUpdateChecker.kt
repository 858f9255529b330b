package net.drabevik.turravpn.core.update

import android.os.Build
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.drabevik.turravpn.core.cabinet.PaymentSecurity
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Reads the static version manifest and picks the APK to install.
 */
object AppUpdateChecker {

    private val http = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .callTimeout(15, TimeUnit.SECONDS)
        // Retry the manifest GET on connect failure.
        .retryOnConnectionFailure(true)
        .build()

    /**
     * Hit [url] and parse the manifest. Returns `null` on an HTTP error,
     * an empty body or an invalid manifest; network and parse errors
     * are thrown to the caller.
     */
    suspend fun fetchLatest(
        url: String = "https://updates.vpnapp.example/downloads/android-version.json",
    ): AppUpdateInfo? = withContext(Dispatchers.IO) {
        val req = Request.Builder()
            .url(url)
            .get()
            .header("Accept", "application/json")
            .header("Cache-Control", "no-cache")
            .build()
        http.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) return@withContext null
            val text = resp.body?.string().orEmpty()
            if (text.isBlank()) return@withContext null
            val root = JSONObject(text)
            // versionCode is the source of truth for ordering; the
            // human-readable `version` is cosmetic.
            val versionCode = root.optInt("versionCode", 0)
            val humanName = root.optString("version").ifBlank {
                root.optString("versionName")
            }
            val legacyUrl = root.optString("apkUrl").ifBlank {
                root.optString("apk")
            }.ifBlank { "https://updates.vpnapp.example/downloads/VpnApp.apk" }
            if (versionCode <= 0 || humanName.isBlank()) return@withContext null
            val apkUrl = pickAbiApk(root.optJSONObject("apks")) ?: legacyUrl
            if (!PaymentSecurity.isSafeApkUrl(apkUrl)) {
                return@withContext null
            }
            AppUpdateInfo(
                versionName = humanName,
                versionCode = versionCode,
                apkUrl = apkUrl,
                notes = root.optString("notes").takeIf { it.isNotBlank() },
            )
        }
    }

    /** First ABI in [Build.SUPPORTED_ABIS] that the manifest has a URL for. */
    internal fun pickAbiApk(apks: JSONObject?): String? {
        if (apks == null) return null
        for (abi in Build.SUPPORTED_ABIS) {
            val url = apks.optString(abi)
            if (PaymentSecurity.isSafeApkUrl(url)) return url
        }
        return null
    }

    /** True when [latest] is strictly newer than [currentCode]. */
    fun isNewer(latest: AppUpdateInfo, currentCode: Int): Boolean =
        latest.versionCode > currentCode
}
