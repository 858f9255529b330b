/*
 * Shared constants for the whole app: server and site addresses, request header names, string keys
 * for stored values, payment polling timings, tunnel interface settings and update download
 * locations. The only function, cabinetAutoLoginUrl, builds a cabinet link around a token that it
 * encodes for use in a query string. Each value is a compile-time constant, so any change takes
 * effect only after a rebuild.
 */
package net.drabevik.turravpn

import java.net.URLEncoder

object Constants {
    const val APP_NAME = "TurraProxy"

    /** Whether HWID headers are sent (see [net.drabevik.turravpn.core.device.HwidProvider]). */
    const val SEND_HWID_HEADERS = true

    /** Remnawave subscription base. */
    const val SUBSCRIPTION_BASE_URL = "https://sub.vpnprovider.example/"
    const val SUBSCRIPTION_USER_AGENT = "Happ/1.16.0"

    const val HWID_HEADER = "X-HWID"
    const val DEVICE_OS_HEADER = "X-Device-OS"
    const val DEVICE_MODEL_HEADER = "X-Device-Model"

    /** Marketing site. */
    const val WEBSITE_URL = "https://buy.provider-site.example"

    const val TELEGRAM_BOT_USERNAME = "ExampleBot"
    /**
     * Built from TELEGRAM_BOT_USERNAME by a constant string template, so renaming the bot also
     * changes this link.
     */
    const val TELEGRAM_URL = "https://t.me/$TELEGRAM_BOT_USERNAME"
    const val SUPPORT_URL = "https://t.me/example_support"

    const val LANDING_SLUG = "turraproxy"
    const val DEEP_LINK_SCHEME = "turravpn"
    const val CABINET_URL = "https://cab.provider.example"

    const val KEY_HWID = "device_hwid"
    const val KEY_BYPASS_RU = "bypass_ru"
    const val KEY_SUBSCRIPTION_URL = "subscription_url"
    const val KEY_SELECTED_SERVER = "selected_server_id"

    /**
     * The token is form-encoded as UTF-8 before it is appended, so reserved characters cannot
     * break the query. For example, "a b+c/=" becomes "a+b%2Bc%2F%3D". Spaces become '+', not
     * '%20'.
     */
    fun cabinetAutoLoginUrl(token: String) =
        "$CABINET_URL/auto-login?token=${URLEncoder.encode(token, "UTF-8")}"

    const val KEY_FAVORITES = "favorite_tags"

    // Cabinet
    const val CABINET_API_BASE = "https://api.vpnprovider.example/api"
    /** Landing: guest checkout. */
    const val WEBSITE_PAYMENT_URL = "$WEBSITE_URL/#buy"

    const val KEY_CABINET_ACCESS = "cabinet_access"
    const val KEY_CABINET_REFRESH = "cabinet_refresh"
    const val KEY_CABINET_CSRF = "cabinet_csrf"
    const val KEY_CABINET_PENDING = "cabinet_pending"
    const val KEY_CABINET_PENDING_TOPUP = "cabinet_pending_topup"
    const val KEY_CABINET_PENDING_TRAFFIC = "cabinet_pending_traffic"
    const val KEY_CABINET_PENDING_DEVICES = "cabinet_pending_devices"
    const val KEY_CABINET_SESSION_SUB = "cabinet_session_sub"
    const val KEY_CABINET_PAYMENT_META = "cabinet_payment_meta"

    // Guest checkout
    const val KEY_LANDING_TOKEN = "landing_purchase_token"
    const val KEY_GUEST_PURCHASE_TOKEN = "guest_purchase_token"
    const val KEY_GUEST_PURCHASE_TOKENS = "guest_purchase_tokens"
    const val KEY_GUEST_PENDING_TOKENS = "guest_pending_tokens"
    const val KEY_GUEST_CABINET_PASSWORD = "guest_cabinet_password"
    const val KEY_GUEST_AUTO_LOGIN_TOKEN = "guest_auto_login_token"
    const val KEY_GUEST_ACCOUNT_EMAIL = "guest_account_email"

    /**
     * At this interval, the 20-minute limit in PAYMENT_POLL_MAX_MS (1,200,000 ms) covers 400
     * intervals of 3,000 ms.
     */
    const val PAYMENT_POLL_INTERVAL_MS = 3_000L
    /** Max wait for payment confirmation (20 min). */
    const val PAYMENT_POLL_MAX_MS = 20L * 60_000L

    // TUN
    const val TUN_NAME = "tun0"
    const val TUN_ADDRESS = "10.0.0.2"
    const val TUN_PREFIX = 30
    const val TUN_DNS = "1.1.1.1"
    const val TUN_MTU = 1280

    // Xray tags
    const val XRAY_PROXY_TAG = "proxy"

    // In-app update
    const val UPDATE_VERSION_URL = "https://updates.vpnapp.example/downloads/android-version.json"
    const val UPDATE_APK_URL = "https://updates.vpnapp.example/downloads/VpnApp.apk"
}
