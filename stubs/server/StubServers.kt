// Replacement for the servers the app calls on fixed https:// names: the subscription server
// (sub.vpnprovider.example), the cabinet and landing API (api.vpnprovider.example/api) and the update
// server (updates.vpnapp.example). One HTTPS server on 127.0.0.1:443 answers all three from the
// records in StubData; the JVM reaches it through -Djdk.net.hosts.file=stubs/server/hosts and trusts
// its certificate through the trust store the build makes (pom.xml, generate-test-resources).
package net.drabevik.turravpn.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.util.Base64
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

object StubServers {
    /** The records the servers answer from; tests may look at them (and settle a payment). */
    @Volatile lateinit var data: StubData
        private set
    private var server: HttpsServer? = null

    private class Http(val code: Int, message: String) : Exception(message)

    /** Starts the servers once per JVM and gives them a fresh seed. */
    @Synchronized
    fun start(): StubData {
        reset()
        if (server == null) {
            val pass = "changeit".toCharArray()
            val keys = KeyStore.getInstance("PKCS12").apply {
                File(System.getProperty("turra.stub.keystore", "target/stub-tls/server.p12")).inputStream().use { load(it, pass) }
            }
            val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, pass) }
            val tls = SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
            server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 64).apply {
                httpsConfigurator = HttpsConfigurator(tls)
                executor = Executors.newCachedThreadPool { r -> Thread(r, "stub-server").apply { isDaemon = true } }
                createContext("/") { ex -> handle(ex) }
                start()
            }
        }
        return data
    }

    @Synchronized
    fun reset() {
        data = StubData().apply { seed() }
    }

    private fun handle(ex: HttpExchange) {
        try {
            val host = ex.requestHeaders.getFirst("Host").orEmpty().substringBefore(':')
            val path = ex.requestURI.rawPath
            when (host) {
                "sub.vpnprovider.example" -> subscription(ex, URLDecoder.decode(path.trim('/'), "UTF-8"))
                "updates.vpnapp.example" -> updates(ex, path)
                "api.vpnprovider.example" -> {
                    val raw = ex.requestBody.readBytes().toString(Charsets.UTF_8)
                    val body = if (raw.isBlank()) JSONObject() else JSONObject(raw)
                    val answer = synchronized(this) { cabinet(ex, ex.requestMethod, path.removePrefix("/api"), body) }
                    send(ex, 200, answer.toString().toByteArray(), "application/json")
                }
                else -> throw Http(404, "unknown host $host")
            }
        } catch (e: Http) {
            send(ex, e.code, JSONObject().put("detail", e.message).toString().toByteArray(), "application/json")
        } catch (e: Exception) {
            send(ex, 500, JSONObject().put("detail", e.toString()).toString().toByteArray(), "application/json")
        }
    }

    private fun send(ex: HttpExchange, code: Int, bytes: ByteArray, type: String) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    // ───────────────────────── subscription server ─────────────────────────

    private fun subscription(ex: HttpExchange, code: String) {
        val body: String
        val s: Subscriber
        synchronized(this) {
            s = data.subscribers.find { it.code == code } ?: throw Http(404, "subscription not found")
            // The server binds the asking device (X-HWID) while the subscription has a free slot.
            val hwid = ex.requestHeaders.getFirst("X-HWID")
            if (!hwid.isNullOrBlank() && s.devices.none { it.hwid == hwid } && s.devices.size < s.deviceLimit) {
                s.devices += Device(hwid, ex.requestHeaders.getFirst("X-Device-Model") ?: "Android", ex.requestHeaders.getFirst("X-Device-OS") ?: "Android")
            }
            body = if (s.shareLinks) {
                Base64.getEncoder().encodeToString(s.nodes.joinToString("\n") { shareLink(s, it) }.toByteArray())
            } else {
                JSONArray(s.nodes.map { xrayConfig(s, it) }).toString()
            }
        }
        val total = if (s.trafficLimitGb >= 99_999) 0 else s.trafficLimitGb.toLong() shl 30
        with(ex.responseHeaders) {
            set("subscription-userinfo", "upload=${s.usedBytes / 4}; download=${s.usedBytes - s.usedBytes / 4}; total=$total; expire=${s.expireUnix}")
            set("profile-title", "base64:" + Base64.getEncoder().encodeToString(s.title.toByteArray()))
            set("support-url", "https://t.me/example_support")
            set("profile-update-interval", "12")
        }
        send(ex, 200, body.toByteArray(), "text/plain; charset=utf-8")
    }

    private fun userId(s: Subscriber) = java.util.UUID.nameUUIDFromBytes(s.code.toByteArray()).toString()

    /**
     * Every node gets the fixed publicKey "stub-key", which is no valid REALITY key such as a real
     * server hands out, so these configs could not connect through a real Xray core; the LibXray
     * stub does not check it.
     */
    private fun xrayConfig(s: Subscriber, n: Node) = JSONObject()
        .put("remarks", n.remarks)
        .put("dns", JSONObject().put("servers", JSONArray(listOf("1.1.1.1", "8.8.8.8"))))
        .put("routing", JSONObject().put("rules", JSONArray().put(
            JSONObject().put("type", "field").put("network", "tcp,udp").put("outboundTag", "proxy"))))
        .put("outbounds", JSONArray()
            .put(JSONObject().put("tag", "proxy").put("protocol", n.protocol)
                .put("settings", JSONObject().put("vnext", JSONArray().put(JSONObject()
                    .put("address", n.host).put("port", n.port)
                    .put("users", JSONArray().put(JSONObject().put("id", userId(s)).put("encryption", "none"))))))
                .put("streamSettings", JSONObject().put("network", "tcp").put("security", "reality")
                    .put("realitySettings", JSONObject().put("serverName", n.host).put("publicKey", "stub-key"))))
            .put(JSONObject().put("tag", "direct").put("protocol", "freedom"))
            .put(JSONObject().put("tag", "block").put("protocol", "blackhole")))

    private fun shareLink(s: Subscriber, n: Node) =
        "vless://${userId(s)}@${n.host}:${n.port}?type=tcp&security=reality&sni=${n.host}&pbk=stub-key#" +
            java.net.URLEncoder.encode(n.remarks, "UTF-8").replace("+", "%20")

    // ───────────────────────── update server ─────────────────────────

    private fun updates(ex: HttpExchange, path: String) {
        val d = data
        val apkPath = "/downloads/TurraProxy-${d.latestVersionName}.apk"
        when (path) {
            "/downloads/android-version.json" -> send(ex, 200, JSONObject()
                .put("versionCode", d.latestVersionCode)
                .put("version", d.latestVersionName)
                .put("apkUrl", "https://updates.vpnapp.example$apkPath")
                .put("notes", "Версия ${d.latestVersionName}: исправления и ускорение подключения")
                .toString().toByteArray(), "application/json")
            apkPath -> send(ex, 200, d.apkBytes, "application/vnd.android.package-archive")
            else -> throw Http(404, "not found")
        }
    }

    // ───────────────────────── cabinet and landing API ─────────────────────────

    private fun cabinet(ex: HttpExchange, method: String, path: String, body: JSONObject): Any {
        val d = data
        if (method != "GET" && ex.requestHeaders.getFirst("X-CSRF-Token")?.matches(Regex("[0-9a-f]{64}")) != true) {
            throw Http(403, "CSRF token missing")
        }
        val account: Account? = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.let { d.accessTokens[it] }
        fun me() = account ?: throw Http(401, "Не авторизован")
        fun sub() = me().subscriber ?: throw Http(404, "Подписка не найдена")
        val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val segments = path.trim('/').split('/')
        return when {
            method == "POST" && path == "/cabinet/auth/email/login" -> {
                val a = d.accounts.find { it.email != null && it.email.equals(body.optString("email"), true) && it.password == body.optString("password") }
                    ?: throw Http(401, "Неверный email или пароль")
                if (!a.emailVerified) throw Http(403, "Подтвердите email, ссылка в письме")
                authAnswer(a)
            }
            method == "POST" && path == "/cabinet/auth/telegram/widget" -> authAnswer(
                d.accounts.find { it.telegramId == body.optLong("id") && it.telegramHash == body.optString("hash") }
                    ?: throw Http(401, "Вход через Telegram не подтверждён"),
            )
            method == "POST" && path == "/cabinet/auth/login/auto" ->
                authAnswer(d.autoLoginTokens[body.optString("token")] ?: throw Http(401, "Ссылка входа недействительна"))
            method == "POST" && path == "/cabinet/auth/subscription" -> {
                val code = body.optString("subscription_url").removePrefix("https://sub.vpnprovider.example/").trim('/')
                authAnswer(d.accounts.find { it.subscriber?.code == code } ?: throw Http(401, "Подписка не найдена"))
            }
            method == "POST" && path == "/cabinet/auth/refresh" -> {
                val a = d.refreshTokens.remove(body.optString("refresh_token")) ?: throw Http(401, "Сессия истекла")
                tokens(a)
            }
            method == "POST" && path == "/cabinet/auth/email/register/standalone" -> {
                val email = body.optString("email").trim()
                if (!email.contains('@')) throw Http(400, "Некорректный email")
                if (body.optString("password").length < 8) throw Http(400, "Пароль — не короче 8 символов")
                if (d.accounts.any { it.email.equals(email, true) }) throw Http(400, "Этот email уже зарегистрирован")
                // The answer says a confirmation letter was sent, but this stub sends none and no
                // route sets emailVerified, so an account registered here can never log in, unlike
                // the flow the message describes.
                d.accounts += Account(d.accounts.size + 1, email, body.optString("password"), body.optString("first_name").ifBlank { null }, 0, null, emailVerified = false)
                JSONObject().put("message", "Письмо отправлено на $email. Подтвердите адрес и войдите.")
            }
            method == "GET" && path == "/cabinet/subscription" ->
                JSONObject().put("subscription", me().subscriber?.let { subscriptionJson(it) } ?: JSONObject.NULL)
            method == "GET" && path == "/cabinet/subscription/connection-link" -> JSONObject().put("subscription_url", sub().url)
            method == "GET" && path == "/cabinet/subscription/traffic-packages" -> JSONArray(d.trafficPacks.map {
                JSONObject().put("gb", it.gb).put("price_kopeks", it.priceKopeks).put("price_rubles", it.priceKopeks / 100.0).put("is_unlimited", false)
            })
            method == "POST" && path == "/cabinet/subscription/traffic" -> {
                val pack = d.trafficPacks.find { it.gb == body.optInt("gb") } ?: throw Http(400, "Нет такого пакета")
                charge(me(), pack.priceKopeks)
                sub().trafficLimitGb += pack.gb
                JSONObject().put("success", true).put("traffic_limit_gb", sub().trafficLimitGb)
            }
            method == "GET" && path == "/cabinet/subscription/devices" -> JSONObject().put("devices", JSONArray(sub().devices.map {
                JSONObject().put("hwid", it.hwid).put("name", it.name).put("platform", it.platform)
            }))
            method == "GET" && path == "/cabinet/subscription/devices/price" ->
                JSONObject().put("price_kopeks", devicePrice(sub(), query["devices"]?.toIntOrNull() ?: 1))
            method == "POST" && path == "/cabinet/subscription/devices/purchase" -> {
                val n = body.optInt("devices").coerceAtLeast(1)
                charge(me(), devicePrice(sub(), n))
                sub().deviceLimit += n
                JSONObject().put("success", true).put("device_limit", sub().deviceLimit)
            }
            method == "POST" && path == "/cabinet/subscription/devices/reduce" -> {
                val limit = body.optInt("new_device_limit")
                if (limit < 1 || limit < sub().devices.size) throw Http(400, "Сначала отключите лишние устройства")
                if (limit >= sub().deviceLimit) throw Http(400, "Новый лимит должен быть меньше текущего")
                sub().deviceLimit = limit
                JSONObject().put("success", true).put("device_limit", limit)
            }
            method == "DELETE" && segments.take(3) == listOf("cabinet", "subscription", "devices") && segments.size == 4 -> {
                val hwid = URLDecoder.decode(segments[3], "UTF-8")
                if (!sub().devices.removeIf { it.hwid == hwid }) throw Http(404, "Устройство не найдено")
                JSONObject().put("success", true)
            }
            method == "GET" && path == "/cabinet/subscription/purchase-options" -> {
                settle(me())
                JSONObject().put("sales_mode", "tariffs").put("balance_kopeks", me().balanceKopeks)
                    .put("tariffs", JSONArray(d.tariffs.map { tariffJson(it).put("is_daily", false).put("is_unlimited_traffic", it.trafficLimitGb >= 99_999) }))
            }
            method == "POST" && path == "/cabinet/subscription/purchase-tariff" -> {
                val t = d.tariffs.find { it.id == body.optInt("tariff_id") } ?: throw Http(400, "Тариф не найден")
                val p = t.periods.find { it.days == body.optInt("period_days") } ?: throw Http(400, "Нет такого срока")
                settle(me())
                charge(me(), p.priceKopeks)
                val s = me().subscriber ?: newSubscriber(me().firstName ?: "TurraProxy").also { me().subscriber = it }
                s.tariffName = t.name; s.trafficLimitGb = t.trafficLimitGb; s.deviceLimit = maxOf(s.deviceLimit, t.deviceLimit)
                s.expireUnix = maxOf(s.expireUnix, now()) + p.days * 86_400L
                JSONObject().put("success", true).put("subscription_url", s.url)
            }
            method == "GET" && path == "/cabinet/balance" -> {
                settle(me())
                JSONObject().put("balance_kopeks", me().balanceKopeks)
            }
            method == "GET" && path == "/cabinet/balance/payment-methods" -> {
                me()
                JSONArray(d.methods.map { methodJson(it).put("is_available", it.available).put("description", "Оплата через ${it.name}") })
            }
            method == "POST" && path == "/cabinet/balance/topup" -> {
                val amount = body.optInt("amount_kopeks")
                val m = d.methods.find { it.id == body.optString("payment_method") && it.available } ?: throw Http(400, "Способ оплаты недоступен")
                if ((m.min != null && amount < m.min) || (m.max != null && amount > m.max)) throw Http(400, "Сумма вне лимитов способа оплаты")
                val t = TopUp(d.newToken().take(12), me(), m.id, amount)
                d.topUps[t.id] = t
                JSONObject().put("payment_url", t.url).put("payment_id", t.id)
            }
            method == "POST" && segments.take(3) == listOf("cabinet", "balance", "pending-payments") && segments.size == 6 && segments[5] == "check" -> {
                val t = d.topUps[segments[4]]?.takeIf { it.account == me() } ?: throw Http(404, "Платёж не найден")
                settle(me())
                JSONObject().put("status", if (t.paid) "paid" else "pending")
            }
            method == "GET" && path == "/cabinet/branding/telegram-widget" -> JSONObject().put("bot_username", d.botUsername)
            method == "GET" && segments.take(2) == listOf("cabinet", "landing") && segments.size == 3 -> {
                if (segments[2] != d.landingSlug) throw Http(404, "Лендинг не найден")
                JSONObject().put("slug", d.landingSlug).put("title", d.landingTitle)
                    .put("tariffs", JSONArray(d.tariffs.map { tariffJson(it) }))
                    .put("payment_methods", JSONArray(d.methods.filter { it.available }.map { methodJson(it) }))
            }
            method == "POST" && segments.take(2) == listOf("cabinet", "landing") && segments.size == 4 && segments[3] == "purchase" -> {
                if (segments[2] != d.landingSlug) throw Http(404, "Лендинг не найден")
                val t = d.tariffs.find { it.id == body.optInt("tariff_id") } ?: throw Http(400, "Тариф не найден")
                val p = t.periods.find { it.days == body.optInt("period_days") } ?: throw Http(400, "Нет такого срока")
                val devices = body.optInt("devices", t.deviceLimit)
                if (devices !in t.deviceLimit..t.maxDeviceLimit) throw Http(400, "Недопустимое число устройств")
                val m = d.methods.find { body.optString("payment_method").substringBefore('_') == it.id && it.available }
                    ?: throw Http(400, "Способ оплаты недоступен")
                val contact = body.optString("contact_value")
                if (body.optString("contact_type") != "email" || !contact.contains('@')) throw Http(400, "Укажите email")
                val purchase = LandingPurchase(d.newToken(), t, p, devices, contact, m.id)
                d.purchases[purchase.token] = purchase
                JSONObject().put("purchase_token", purchase.token).put("payment_url", purchase.url)
                    .put("amount_kopeks", d.tariffPrice(t, p, devices))
            }
            method == "GET" && segments.take(3) == listOf("cabinet", "landing", "purchase") && segments.size == 4 ->
                purchaseStatus(d.purchases[segments[3]] ?: throw Http(404, "Покупка не найдена"), activate = false)
            method == "POST" && segments.take(3) == listOf("cabinet", "landing", "activate") && segments.size == 4 ->
                purchaseStatus(d.purchases[segments[3]] ?: throw Http(404, "Покупка не найдена"), activate = true)
            else -> throw Http(404, "Not found: $method $path")
        }
    }

    private fun tokens(a: Account): JSONObject {
        val access = data.newToken()
        val refresh = data.newToken()
        data.accessTokens[access] = a
        data.refreshTokens[refresh] = a
        return JSONObject().put("access_token", access).put("refresh_token", refresh)
    }

    private fun authAnswer(a: Account): JSONObject = tokens(a).put("user", JSONObject()
        .put("id", a.id).put("first_name", a.firstName ?: "").put("email", a.email ?: "")
        .put("email_verified", a.emailVerified).put("balance_kopeks", a.balanceKopeks))

    /** Top-ups the provider marked paid reach the balance once. */
    private fun settle(a: Account) {
        data.topUps.values.filter { it.account == a && it.paid && !it.credited }.forEach {
            it.credited = true
            a.balanceKopeks += it.amountKopeks
        }
    }

    private fun charge(a: Account, price: Int) {
        settle(a)
        if (a.balanceKopeks < price) throw Http(400, "Недостаточно средств на балансе")
        a.balanceKopeks -= price
    }

    private fun devicePrice(s: Subscriber, n: Int): Int {
        val perMonth = data.tariffs.find { it.name == s.tariffName }?.devicePriceKopeks ?: 5_000
        return n.coerceAtLeast(1) * perMonth * maxOf(1L, (s.daysLeft + 29) / 30).toInt()
    }

    private fun newSubscriber(title: String): Subscriber {
        val s = Subscriber(data.subscribers.size + 1, data.newToken().take(10), title, data.nodes, now(), "", 0, 0, 1)
        data.subscribers += s
        return s
    }

    private fun subscriptionJson(s: Subscriber): JSONObject {
        val usedGb = s.usedBytes / (1L shl 30).toDouble()
        return JSONObject().put("id", s.id).put("traffic_limit_gb", s.trafficLimitGb).put("traffic_used_gb", usedGb)
            .put("traffic_used_percent", if (s.trafficLimitGb in 1 until 99_999) usedGb * 100 / s.trafficLimitGb else 0.0)
            .put("device_limit", s.deviceLimit).put("days_left", s.daysLeft).put("is_active", s.active)
            .put("tariff_name", s.tariffName).put("subscription_url", s.url)
    }

    private fun tariffJson(t: Tariff) = JSONObject().put("id", t.id).put("name", t.name).put("description", t.description)
        .put("device_limit", t.deviceLimit).put("max_device_limit", t.maxDeviceLimit).put("device_price_kopeks", t.devicePriceKopeks)
        .put("traffic_limit_gb", t.trafficLimitGb).put("tier_level", t.tierLevel)
        .put("periods", JSONArray(t.periods.map {
            JSONObject().put("days", it.days).put("label", "${it.days} дней").put("price_kopeks", it.priceKopeks)
        }))

    private fun methodJson(m: PayMethod) = JSONObject().put("method_id", m.id).put("display_name", m.name)
        .put("min_amount_kopeks", m.min ?: JSONObject.NULL).put("max_amount_kopeks", m.max ?: JSONObject.NULL)
        .put("sub_options", JSONArray(m.subOptions.map { JSONObject().put("id", it.first).put("name", it.second) }))

    /** pending until the provider's side marks it paid; then pending_activation until activated. */
    private fun purchaseStatus(p: LandingPurchase, activate: Boolean): JSONObject {
        if (!p.paid) return JSONObject().put("status", "pending")
        if (p.delivered == null && !activate) return JSONObject().put("status", "pending_activation")
        val a = p.delivered ?: run {
            val s = newSubscriber(data.landingTitle)
            s.tariffName = p.tariff.name; s.trafficLimitGb = p.tariff.trafficLimitGb; s.deviceLimit = p.devices
            s.expireUnix = now() + p.period.days * 86_400L
            Account(data.accounts.size + 1, p.contact, data.newToken().take(12), null, 0, s).also {
                data.accounts += it
                data.autoLoginTokens[data.newToken()] = it
                p.delivered = it
            }
        }
        return JSONObject().put("status", "delivered").put("subscription_url", a.subscriber!!.url)
            .put("cabinet_email", a.email).put("cabinet_password", a.password)
            .put("auto_login_token", data.autoLoginTokens.entries.first { it.value == a }.key)
    }
}
