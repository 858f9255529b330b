// Replacement data for the servers the app talks to (subscription server, cabinet and landing API,
// update server): in-memory records the stub servers (StubServers.kt) answer from, and the seed that
// makes every screen meaningful. Payments stay unpaid: nothing here marks one paid.
package net.drabevik.turravpn.stubs

import java.util.UUID

/** One proxy node of a subscription. Hosts resolve to 127.0.0.1 through stubs/server/hosts. */
data class Node(val remarks: String, val host: String, val port: Int = 443, val protocol: String = "vless")

class Device(val hwid: String, val name: String, val platform: String)

/** A subscriber of the subscription server, and the cabinet's subscription of the same user. */
class Subscriber(
    val id: Int,
    val code: String,
    var title: String,
    var nodes: List<Node>,
    var expireUnix: Long,
    var tariffName: String,
    var trafficLimitGb: Int,
    var usedBytes: Long,
    var deviceLimit: Int,
    var shareLinks: Boolean = false,
) {
    val devices = mutableListOf<Device>()
    val url get() = "https://sub.vpnprovider.example/$code"
    val active get() = expireUnix > now()
    val daysLeft get() = ((expireUnix - now()).coerceAtLeast(0) + 86_399) / 86_400
}

class Account(
    val id: Int,
    var email: String?,
    var password: String?,
    var firstName: String?,
    var balanceKopeks: Int,
    var subscriber: Subscriber?,
    var emailVerified: Boolean = true,
    var telegramId: Long? = null,
    var telegramHash: String? = null,
)

data class Period(val days: Int, val priceKopeks: Int)

class Tariff(
    val id: Int,
    val name: String,
    val description: String,
    val deviceLimit: Int,
    val maxDeviceLimit: Int,
    val devicePriceKopeks: Int,
    val trafficLimitGb: Int,
    val tierLevel: Int,
    val periods: List<Period>,
)

class PayMethod(val id: String, val name: String, val min: Int?, val max: Int?, val subOptions: List<Pair<String, String>>, val available: Boolean = true)

/** A balance top-up; only a test can set [paid] (the provider's side). */
class TopUp(val id: String, val account: Account, val method: String, val amountKopeks: Int) {
    @Volatile var paid = false
    var credited = false
    val url get() = "https://pay.platega.io/pay/$id"
}

/** A guest purchase from the landing; only a test can set [paid]. */
class LandingPurchase(val token: String, val tariff: Tariff, val period: Period, val devices: Int, val contact: String, val method: String) {
    @Volatile var paid = false
    var delivered: Account? = null
    val url get() = "https://pay.platega.io/checkout/$token"
}

data class TrafficPack(val gb: Int, val priceKopeks: Int)

fun now() = System.currentTimeMillis() / 1000

/** Everything the stub servers know; [StubServers.reset] builds a fresh seed. */
class StubData {
    val subscribers = mutableListOf<Subscriber>()
    val accounts = mutableListOf<Account>()
    val accessTokens = mutableMapOf<String, Account>()
    val refreshTokens = mutableMapOf<String, Account>()
    val autoLoginTokens = mutableMapOf<String, Account>()
    val topUps = mutableMapOf<String, TopUp>()
    val purchases = mutableMapOf<String, LandingPurchase>()
    val botUsername = "TurraProxyBot"
    val landingSlug = "turraproxy"
    val landingTitle = "TurraProxy"
    var latestVersionCode = 52
    var latestVersionName = "1.6.11"
    /**
     * These 256 KiB repeat a counter from 0 to 250 and form no package archive, unlike the file a
     * real update server serves, so only byte-for-byte checks can use them.
     */
    var apkBytes: ByteArray = ByteArray(256 * 1024) { (it % 251).toByte() }

    val nodes = listOf(
        Node("🇳🇱 Нидерланды Wi-Fi", "nl1.nodes.vpnprovider.example"),
        Node("🇩🇪 Германия Wi-Fi", "de1.nodes.vpnprovider.example"),
        Node("🇫🇮 Финляндия LTE", "fi1.nodes.vpnprovider.example"),
        Node("🇷🇺 Россия LTE", "ru1.nodes.vpnprovider.example"),
        Node("🇸🇪 Швеция", "se1.nodes.vpnprovider.example", port = 8443),
        Node("🇺🇸 США 🔒 только платно", "us1.nodes.vpnprovider.example"),
        Node("Автовыбор Wi-Fi", "auto.nodes.vpnprovider.example"),
    )

    val tariffs = listOf(
        Tariff(1, "Стандарт", "Для одного устройства", 1, 5, 5_000, 100, 1,
            listOf(Period(30, 19_900), Period(90, 49_900), Period(180, 89_900), Period(365, 159_900))),
        Tariff(2, "Безлимит", "Без лимита трафика, до трёх устройств", 3, 10, 7_000, 99_999, 2,
            listOf(Period(30, 29_900), Period(90, 79_900), Period(365, 249_900))),
    )

    val methods = listOf(
        PayMethod("platega", "Platega", 10_000, 10_000_000, listOf("2" to "СБП", "11" to "Карта", "13" to "Криптовалюта")),
        PayMethod("wata", "Wata", 20_000, 5_000_000, emptyList()),
        PayMethod("telegram_stars", "Telegram Stars", null, null, emptyList()),
    )

    val trafficPacks = listOf(TrafficPack(10, 9_900), TrafficPack(50, 29_900), TrafficPack(100, 49_900))

    fun seed() {
        val day = 86_400L
        val demo = Subscriber(1, "demo", "TurraProxy", nodes, now() + 30 * day, "Стандарт", 100, 12L shl 30, 3)
        demo.devices += Device("a1b2c3d4-0000-4000-8000-000000000001", "Pixel 8", "Android 15")
        val links = Subscriber(2, "links", "Turra Links", nodes.take(4), now() + 10 * day, "Стандарт", 50, 0, 2, shareLinks = true)
        val expired = Subscriber(3, "expired", "TurraProxy", nodes, now() - 3 * day, "Стандарт", 100, 80L shl 30, 1)
        subscribers += listOf(demo, links, expired)
        accounts += Account(1, "demo@vpnprovider.example", "demo-pass", "Demo", 15_000, demo, telegramId = 700001, telegramHash = "tg-demo-hash")
        accounts += Account(2, null, null, "Links", 0, links)
        accounts += Account(3, "old@vpnprovider.example", "old-pass", "Old", 0, expired)
        accounts += Account(4, "fresh@vpnprovider.example", "fresh-pass", "Fresh", 5_000, null)
    }

    fun newToken(): String = UUID.randomUUID().toString().replace("-", "")

    fun tariffPrice(t: Tariff, p: Period, devices: Int): Int =
        p.priceKopeks + (devices - t.deviceLimit).coerceAtLeast(0) * t.devicePriceKopeks * maxOf(1, Math.round(p.days / 30.0).toInt())
}
