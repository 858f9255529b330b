package net.drabevik.turravpn.core.cabinet

import java.net.URI
import net.drabevik.turravpn.core.subscription.SubscriptionUrlNormalizer

/**
 * Whitelist проверок для URL: платёжных, подписочных и APK-ссылок.
 * URL принимается только по https и только если хост входит в явный whitelist.
 *
 * Список host'ов зашит статически.
 *
 * Все проверки работают строго по host-суффиксу. `payment.example.com.attacker.io`
 * НЕ пройдёт `example.com` — мы требуем либо точное совпадение хоста, либо
 * суффикс через точку (`*.example.com`).
 */
object PaymentSecurity {

    /** Разрешённые хосты провайдеров оплаты. */
    private val paymentHosts = listOf(
        "yookassa.ru",
        "yoomoney.ru",
        "yookassa.com",
        "platega.io",
        "platima.ru",
        "crypt.bot",
        "heleket.com",
        "mulenpay.ru",
        "pal24.pro",
        "freekassa.ru", // + dl.freekassa.ru (суффикс freekassa.ru — общий)
        "cloudpayments.ru",
        "ckassa.ru",
        "payeer.com",
        "wata.pro",
        "severpay.io",
        "tribute.tg",
        "lava.ru",
        "overpay.io",
        "aurapay.io",
        "riopay.co",
        "kassa.ai",
        "donationalerts.com",
        "t.me",
        "telegram.org",
    )

    private val subscriptionHosts = listOf(
        "vpnprovider.example",
        "vpnprovider-alt.example",
    )

    /**
     * APK-download хосты. Match — строгий суффикс через точку
     * для каждого варианта; путь обязан оканчиваться на `.apk`.
     */
    private val apkHosts = listOf(
        "updates.vpnapp.example",
        "status.provider-b.example",
        "provider-b.example",
        "provider-a.example",
    )

    fun isSafePaymentUrl(url: String?): Boolean {
        if (url.isNullOrBlank()) return false
        // URI throws on malformed input; runCatching turns that into false.
        return runCatching {
            val uri = URI(url)
            uri.scheme == "https" && hostAllowed(uri.host, paymentHosts)
        }.getOrDefault(false)
    }

    fun isSafeSubscriptionUrl(url: String?): Boolean {
        if (url.isNullOrBlank()) return false
        return runCatching {
            val uri = URI(url)
            uri.scheme == "https" && hostAllowed(uri.host, subscriptionHosts)
        }.getOrDefault(false)
    }

    /**
     * No https or host check here; the result comes wholly from SubscriptionUrlNormalizer.
     */
    fun isTrustedSubscriptionInput(input: String): Boolean =
        SubscriptionUrlNormalizer.isTrustedInput(input)

    /**
     * Принимаем APK-URL ТОЛЬКО от whitelisted'ного host'а + обязательное расширение
     * `.apk` + https.
     */
    fun isSafeApkUrl(url: String?): Boolean {
        if (url.isNullOrBlank()) return false
        return runCatching {
            val uri = URI(url)
            // Only the path must end in .apk, so a .apk in the query string does not count.
            uri.scheme == "https" &&
                hostAllowed(uri.host, apkHosts) &&
                uri.path?.endsWith(".apk", ignoreCase = true) == true
        }.getOrDefault(false)
    }

    /**
     * Case-insensitive match on the exact host or a dot-bounded suffix: for suffix a.b, c.a.b
     * passes and ca.b fails.
     */
    private fun hostAllowed(host: String?, suffixes: List<String>): Boolean {
        if (host.isNullOrBlank()) return false
        val lc = host.lowercase()
        return suffixes.any { lc == it || lc.endsWith(".$it") }
    }
}
