/*
 * Wraps the cabinet HTTP API for the app. Each public suspend method builds a JSON body or a query
 * path, sends it through request on the IO dispatcher, and maps the JSON reply into app model
 * types. Authenticated calls read the access token from the shared CabinetTokenStore. Login
 * methods write both tokens through applyAuth, refreshToken rotates them, and logout clears them.
 * request retries once after a 401 by refreshing, parses the body as an object or an array, and
 * throws CabinetApiException on any non-2xx status; helpers that expect an object turn array
 * replies into an empty object, so array endpoints call request directly.
 */
package net.drabevik.turravpn.core.cabinet

import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

class CabinetApi(private val tokens: CabinetTokenStore) {

    /**
     * Each instance builds its own client. callTimeout bounds one whole call including reading the
     * body, so with the single 401 retry a request can take up to two such windows.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .callTimeout(90, TimeUnit.SECONDS)
        .build()

    private val jsonType = "application/json; charset=utf-8".toMediaType()

    /**
     * Returns true without any network call when an access token is present, without checking
     * whether it has expired; the first authenticated request then relies on the 401 path in
     * request to refresh it. Only with no access token but a stored refresh token does it call
     * refreshToken, whose failure clears the store and yields false.
     */
    suspend fun restoreSession(): Boolean = withContext(Dispatchers.IO) {
        if (!tokens.accessToken.isNullOrBlank()) return@withContext true
        if (tokens.refreshToken.isNullOrBlank()) return@withContext false
        refreshToken() != null
    }

    suspend fun loginEmail(email: String, password: String): CabinetUser {
        // post sends the stored access token if there is one, but this path is listed in
        // isNoRefreshPath, so a 401 for wrong credentials surfaces as CabinetApiException instead
        // of triggering a refresh.
        val res = post("/cabinet/auth/email/login", JSONObject().apply {
            put("email", email)
            put("password", password)
        })
        return applyAuth(res)
    }

    /**
     * Optional profile fields are added only when non-null, so absent names are left out of the
     * JSON rather than sent as null; id, auth_date and hash are passed through as received.
     */
    suspend fun loginTelegramWidget(user: TelegramWidgetUser): CabinetUser {
        val body = JSONObject().apply {
            put("id", user.id)
            put("auth_date", user.authDate)
            put("hash", user.hash)
            user.firstName?.let { put("first_name", it) }
            user.lastName?.let { put("last_name", it) }
            user.username?.let { put("username", it) }
            user.photoUrl?.let { put("photo_url", it) }
        }
        return applyAuth(post("/cabinet/auth/telegram/widget", body))
    }

    /**
     * postPublic sends no Authorization header and never refreshes, so this works with an empty
     * token store; applyAuth then stores the returned tokens.
     */
    suspend fun loginAuto(token: String): CabinetUser =
        applyAuth(postPublic("/cabinet/auth/login/auto", JSONObject().apply { put("token", token) }))

    suspend fun loginBySubscription(subscriptionUrl: String): CabinetUser =
        applyAuth(postPublic("/cabinet/auth/subscription", JSONObject().apply { put("subscription_url", subscriptionUrl) }))

    /**
     * Makes two requests in sequence, the subscription and then getBalance, so a failure of either
     * throws and no details are returned. A reply without a subscription object gives null before
     * the balance is fetched. Missing numbers read as 0 through optInt, and as NaN through
     * optDouble.
     */
    suspend fun getSubscriptionDetails(): CabinetSubscriptionDetails? = withContext(Dispatchers.IO) {
        val res = get("/cabinet/subscription")
        val s = res.optJSONObject("subscription") ?: return@withContext null
        CabinetSubscriptionDetails(
            id = s.optInt("id"),
            trafficLimitGb = s.optInt("traffic_limit_gb"),
            trafficUsedGb = s.optDouble("traffic_used_gb"),
            trafficUsedPercent = s.optDouble("traffic_used_percent"),
            deviceLimit = s.optInt("device_limit"),
            daysLeft = s.optInt("days_left"),
            isActive = s.optBoolean("is_active"),
            tariffName = s.optString("tariff_name").takeIf { it.isNotBlank() },
            balanceKopeks = getBalance(),
        )
    }

    /**
     * Calls request directly because get would replace a top-level array with an empty object;
     * both a bare array and an object wrapping the list under packages are accepted.
     */
    suspend fun getTrafficPackages(): List<TrafficPackage> = withContext(Dispatchers.IO) {
        val res = request("GET", "/cabinet/subscription/traffic-packages")
        when (res) {
            is JSONArray -> parseTrafficPackages(res)
            is JSONObject -> parseTrafficPackages(res.optJSONArray("packages") ?: JSONArray())
            else -> emptyList()
        }
    }

    /**
     * When subscriptionId is given, postSub appends it as a query parameter; null sends no
     * subscription_id at all.
     */
    suspend fun purchaseTraffic(gb: Int, subscriptionId: Int? = null): JSONObject =
        postSub("/cabinet/subscription/traffic", JSONObject().put("gb", gb), subscriptionId)

    suspend fun purchaseDevices(count: Int, subscriptionId: Int? = null): JSONObject =
        postSub("/cabinet/subscription/devices/purchase", JSONObject().put("devices", count), subscriptionId)

    /**
     * The count is raised to at least 1, so 0 or a negative value asks for one device. The reply
     * is scanned for the first of several price keys with a positive value, and missing keys read
     * as 0: for {"price_kopeks":0,"total_price_kopeks":15000} the result is 15000. If none is
     * positive it throws, so 0 is never returned.
     */
    suspend fun getDevicePrice(devices: Int = 1): Int = withContext(Dispatchers.IO) {
        val res = get("/cabinet/subscription/devices/price?devices=${devices.coerceAtLeast(1)}")
        sequenceOf(
            "price_kopeks",
            "total_price_kopeks",
            "final_price_kopeks",
            "amount_kopeks",
            "total_kopeks",
            "charge_kopeks",
        ).map { res.optInt(it) }.firstOrNull { it > 0 }
            ?: throw CabinetApiException("Не удалось получить цену устройств")
    }

    suspend fun reduceDevices(newLimit: Int, subscriptionId: Int? = null): JSONObject =
        postSub("/cabinet/subscription/devices/reduce", JSONObject().put("new_device_limit", newLimit), subscriptionId)

    /**
     * Accepts the list under devices or items, and skips entries that are not objects. Each field
     * falls back to another key: hwid to id, name to device_name, platform to os; name and
     * platform become null when both keys are blank.
     */
    suspend fun getConnectedDevices(): List<ConnectedDeviceInfo> = withContext(Dispatchers.IO) {
        val res = get("/cabinet/subscription/devices")
        val arr = res.optJSONArray("devices") ?: res.optJSONArray("items") ?: return@withContext emptyList()
        buildList {
            for (i in 0 until arr.length()) {
                val d = arr.optJSONObject(i) ?: continue
                add(
                    ConnectedDeviceInfo(
                        hwid = d.optString("hwid").ifBlank { d.optString("id") },
                        name = d.optString("name").takeIf { it.isNotBlank() }
                            ?: d.optString("device_name").takeIf { it.isNotBlank() },
                        platform = d.optString("platform").takeIf { it.isNotBlank() }
                            ?: d.optString("os").takeIf { it.isNotBlank() },
                    ),
                )
            }
        }
    }

    /**
     * hwid is URL-encoded as a single path segment. A non-object reply, such as an array, becomes
     * an empty object. buildRequest adds the CSRF header for DELETE but sends no body here.
     */
    suspend fun deleteDevice(hwid: String, subscriptionId: Int? = null): JSONObject = withContext(Dispatchers.IO) {
        var path = "/cabinet/subscription/devices/${encode(hwid)}"
        if (subscriptionId != null) path += "?subscription_id=$subscriptionId"
        when (val res = request("DELETE", path)) {
            is JSONObject -> res
            else -> JSONObject()
        }
    }

    /**
     * Returns the bot username from the branding config, or null when it is missing or blank. It
     * uses the authenticated get, so a stored token is sent if present.
     */
    suspend fun getWidgetConfig(): String? = withContext(Dispatchers.IO) {
        val res = get("/cabinet/branding/telegram-widget")
        val name = res.optString("bot_username")
        name.ifBlank { null }
    }

    /**
     * The path starts with the register prefix in isNoRefreshPath, so a 401 is not retried.
     * Returns the server message, or a fixed fallback text when the reply has none. No tokens are
     * stored, so a separate login is needed afterwards.
     */
    suspend fun registerEmail(email: String, password: String, firstName: String?): String = withContext(Dispatchers.IO) {
        val body = JSONObject().apply {
            put("email", email)
            put("password", password)
            if (!firstName.isNullOrBlank()) put("first_name", firstName)
            put("language", "ru")
        }
        val res = postRaw("/cabinet/auth/email/register/standalone", body)
        res.optString("message").ifBlank { "Письмо отправлено. Подтвердите email и войдите." }
    }

    /**
     * A missing tariffs array yields an empty list; salesMode is an empty string when absent, and
     * the balance is 0.
     */
    suspend fun getPurchaseOptions(): PurchaseOptions = withContext(Dispatchers.IO) {
        val res = get("/cabinet/subscription/purchase-options")
        PurchaseOptions(
            salesMode = res.optString("sales_mode"),
            balanceKopeks = res.optInt("balance_kopeks"),
            tariffs = parseTariffs(res.optJSONArray("tariffs")),
        )
    }

    /**
     * Like getTrafficPackages, it reads either a bare array or one under methods. Dropping
     * unavailable and disallowed providers happens in parsePaymentMethods.
     */
    suspend fun getPaymentMethods(): List<PaymentMethod> = withContext(Dispatchers.IO) {
        val res = request("GET", "/cabinet/balance/payment-methods")
        val arr = when (res) {
            is JSONArray -> res
            is JSONObject -> res.optJSONArray("methods") ?: JSONArray()
            else -> JSONArray()
        }
        parsePaymentMethods(arr)
    }

    suspend fun getBalance(): Int = withContext(Dispatchers.IO) {
        get("/cabinet/balance").optInt("balance_kopeks")
    }

    /**
     * traffic_gb is sent as an explicit JSON null rather than left out; JSONObject.NULL is needed
     * because org.json's put with a null value removes the key instead.
     */
    suspend fun purchaseTariff(tariffId: Int, periodDays: Int): JSONObject = withContext(Dispatchers.IO) {
        post("/cabinet/subscription/purchase-tariff", JSONObject().apply {
            put("tariff_id", tariffId)
            put("period_days", periodDays)
            put("traffic_gb", JSONObject.NULL)
        })
    }

    /**
     * payment_id is read with opt and toString, so both numeric and string ids work. The pair is
     * (payment URL, payment id), the reverse order of createLandingPurchase. It throws when either
     * value is blank.
     */
    suspend fun createTopUp(amountKopeks: Int, method: String, paymentOption: String?): Pair<String, String> = withContext(Dispatchers.IO) {
        val body = JSONObject().apply {
            put("amount_kopeks", amountKopeks)
            put("payment_method", method)
            put("language", "ru")
            if (!paymentOption.isNullOrBlank()) put("payment_option", paymentOption)
        }
        val res = postRaw("/cabinet/balance/topup", body)
        val url = res.optString("payment_url")
        val id = res.opt("payment_id")?.toString() ?: ""
        if (url.isBlank() || id.isBlank()) throw CabinetApiException("Не удалось создать оплату")
        url to id
    }

    /**
     * Both path segments are URL-encoded. The empty body still makes buildRequest send a JSON
     * object and the CSRF header.
     */
    suspend fun checkPayment(method: String, paymentId: String): JSONObject = withContext(Dispatchers.IO) {
        postRaw("/cabinet/balance/pending-payments/${encode(method)}/${encode(paymentId)}/check", JSONObject())
    }

    /**
     * Prefers subscription_url and falls back to display_link; returns null when both are blank.
     */
    suspend fun getConnectionLink(): String? = withContext(Dispatchers.IO) {
        val res = get("/cabinet/subscription/connection-link")
        res.optString("subscription_url").takeIf { it.isNotBlank() }
            ?: res.optString("display_link").takeIf { it.isNotBlank() }
    }

    /**
     * Reads the same endpoint as getSubscriptionDetails but takes only the URL, without the extra
     * balance request.
     */
    suspend fun getSubscriptionUrl(): String? = withContext(Dispatchers.IO) {
        get("/cabinet/subscription")
            .optJSONObject("subscription")
            ?.optString("subscription_url")
            ?.takeIf { it.isNotBlank() }
    }

    /**
     * Public call that sends no token. If the reply lacks slug, the requested slug is kept. The
     * language is fixed in the query string.
     */
    suspend fun getLandingConfig(slug: String): LandingConfig = withContext(Dispatchers.IO) {
        val res = getPublic("/cabinet/landing/${encode(slug)}?lang=ru")
        LandingConfig(
            slug = res.optString("slug", slug),
            title = res.optString("title"),
            tariffs = parseLandingTariffs(res.optJSONArray("tariffs")),
            paymentMethods = parseLandingPaymentMethods(res.optJSONArray("payment_methods")),
        )
    }

    /**
     * Devices are clamped to 1..50 before sending, so 0 becomes 1 and 80 becomes 50. Returns
     * (purchase token, payment URL) and throws when either is blank. The token is what
     * getLandingPurchaseStatus and activateLandingPurchase take.
     */
    suspend fun createLandingPurchase(
        slug: String,
        tariffId: Int,
        periodDays: Int,
        contactType: String,
        contactValue: String,
        paymentMethod: String,
        devices: Int = 1,
    ): Pair<String, String> = withContext(Dispatchers.IO) {
        val res = postPublic(
            "/cabinet/landing/${encode(slug)}/purchase",
            JSONObject().apply {
                put("tariff_id", tariffId)
                put("period_days", periodDays)
                put("contact_type", contactType)
                put("contact_value", contactValue)
                put("payment_method", paymentMethod)
                put("devices", devices.coerceIn(1, 50))
                put("is_gift", false)
            },
        )
        val token = res.optString("purchase_token")
        val paymentUrl = res.optString("payment_url")
        if (token.isBlank() || paymentUrl.isBlank()) throw CabinetApiException("Не удалось создать оплату")
        token to paymentUrl
    }

    /**
     * The token is encoded into the path. Status checks and activation both parse their replies
     * with the same helper.
     */
    suspend fun getLandingPurchaseStatus(token: String): LandingPurchaseStatus = withContext(Dispatchers.IO) {
        parseLandingPurchaseStatus(getPublic("/cabinet/landing/purchase/${encode(token)}"))
    }

    suspend fun activateLandingPurchase(token: String): LandingPurchaseStatus = withContext(Dispatchers.IO) {
        parseLandingPurchaseStatus(postPublic("/cabinet/landing/activate/${encode(token)}", JSONObject()))
    }

    /**
     * Each optional string becomes null when blank, so presence can be tested with null checks;
     * status stays an empty string when absent.
     */
    private fun parseLandingPurchaseStatus(res: JSONObject): LandingPurchaseStatus =
        LandingPurchaseStatus(
            status = res.optString("status"),
            subscriptionUrl = res.optString("subscription_url").takeIf { it.isNotBlank() },
            cabinetEmail = res.optString("cabinet_email").takeIf { it.isNotBlank() },
            cabinetPassword = res.optString("cabinet_password").takeIf { it.isNotBlank() },
            autoLoginToken = res.optString("auto_login_token").takeIf { it.isNotBlank() },
        )

    /**
     * Only clears the local tokens; no request is sent to the server.
     */
    fun logout() {
        tokens.clearAll()
    }

    /**
     * Tokens are written before the user is parsed. User data comes from a nested user object when
     * there is one, otherwise from the top-level reply. A reply without tokens assigns empty
     * strings, which restoreSession treats as absent because it checks for blank.
     */
    private suspend fun applyAuth(res: JSONObject): CabinetUser {
        val userObj = res.optJSONObject("user")
        tokens.accessToken = res.optString("access_token")
        tokens.refreshToken = res.optString("refresh_token")
        return parseUser(userObj ?: res)
    }

    /**
     * Uses postRaw with auth off, so the refresh call sends no Authorization header and cannot
     * recurse into another refresh. Any failure, whether network or HTTP error, is caught and
     * clears every stored token, so the same refresh token is not tried again. On success both
     * tokens are replaced and the new access token is returned.
     */
    private suspend fun refreshToken(): String? = withContext(Dispatchers.IO) {
        val refresh = tokens.refreshToken ?: return@withContext null
        val res = runCatching {
            postRaw("/cabinet/auth/refresh", JSONObject().put("refresh_token", refresh), auth = false)
        }.getOrNull()
        if (res == null) {
            tokens.clearAll()
            return@withContext null
        }
        tokens.accessToken = res.optString("access_token")
        tokens.refreshToken = res.optString("refresh_token")
        tokens.accessToken
    }

    /**
     * A top-level array reply is replaced by an empty object, so opt lookups on it return defaults
     * instead of failing.
     */
    private suspend fun get(path: String): JSONObject = withContext(Dispatchers.IO) {
        when (val res = request("GET", path)) {
            is JSONObject -> res
            else -> JSONObject()
        }
    }

    /**
     * Same as get but with auth off: no token is sent and a 401 is not refreshed.
     */
    private suspend fun getPublic(path: String): JSONObject = withContext(Dispatchers.IO) {
        when (val res = request("GET", path, auth = false)) {
            is JSONObject -> res
            else -> JSONObject()
        }
    }

    private suspend fun postPublic(path: String, body: JSONObject): JSONObject = withContext(Dispatchers.IO) {
        when (val res = request("POST", path, body, auth = false)) {
            is JSONObject -> res
            else -> JSONObject()
        }
    }

    /**
     * Delegates to postRaw with auth on; the outcome is the same as calling postRaw directly.
     */
    private suspend fun post(path: String, body: JSONObject): JSONObject = withContext(Dispatchers.IO) {
        postRaw(path, body)
    }

    /**
     * Marked internal so other code in the module can send POSTs through the same error handling.
     * With auth false, both the bearer header and the 401 refresh are skipped.
     */
    internal suspend fun postRaw(path: String, body: JSONObject, auth: Boolean = true): JSONObject =
        withContext(Dispatchers.IO) {
            when (val res = request("POST", path, body, auth)) {
                is JSONObject -> res
                else -> JSONObject()
            }
        }

    /**
     * Appends subscription_id as a query string when given, so path /x with id 7 becomes
     * /x?subscription_id=7. The paths passed in have no query of their own, so starting the query
     * with ? is correct.
     */
    private suspend fun postSub(path: String, body: JSONObject, subscriptionId: Int?): JSONObject =
        withContext(Dispatchers.IO) {
            var p = path
            if (subscriptionId != null) p += "?subscription_id=$subscriptionId"
            when (val res = request("POST", p, body)) {
                is JSONObject -> res
                else -> JSONObject()
            }
        }

    private suspend fun request(method: String, path: String, body: JSONObject? = null, auth: Boolean = true): Any =
        withContext(Dispatchers.IO) {
            // The access token is read at call time; with auth off, none is attached.
            var response = http.newCall(buildRequest(path, method, body, if (auth) tokens.accessToken else null)).execute()
            // On 401 try once to refresh the access token and repeat the call
            if (response.code == 401 && auth && !isNoRefreshPath(path) && tokens.refreshToken != null) {
                // On failure refreshToken has already cleared the store; the original 401 response
                // is then parsed below and thrown as CabinetApiException with code 401.
                val newToken = refreshToken()
                if (newToken != null) {
                    // The first response must be closed before it is replaced, or its connection is
                    // never released back to the pool. Without a new token it stays and is read below.
                    response.close()
                    response = http.newCall(buildRequest(path, method, body, newToken)).execute()
                }
            }
            // use closes the final response on every path, including the throw below.
            response.use { resp ->
                val raw = resp.body?.string().orEmpty()
                // Parsing never throws. A blank body becomes an empty object, text starting with [
                // becomes an array, and unparseable text such as an HTML error page is wrapped as
                // {"detail": raw} so that extractError can return it as the message.
                val parsed: Any = runCatching {
                    when {
                        raw.isBlank() -> JSONObject()
                        raw.trimStart().startsWith("[") -> JSONArray(raw)
                        else -> JSONObject(raw)
                    }
                }.getOrElse { JSONObject().put("detail", raw) }
                // The error is raised only after parsing, so its message comes from the body when
                // possible; otherwise it is a generic text carrying the status code, as for a 502
                // with an empty body.
                if (!resp.isSuccessful) {
                    val msg = extractError(parsed) ?: "Ошибка ${resp.code}"
                    throw CabinetApiException(msg, resp.code)
                }
                parsed
            }
        }

    /**
     * GET and HEAD carry no body and no CSRF header. DELETE gets the CSRF header, and a body only
     * if one is passed. Every other method always sends a JSON body plus the CSRF header. The
     * bearer header is added only for a non-blank token.
     */
    private fun buildRequest(path: String, method: String, body: JSONObject?, token: String?): Request {
        val builder = Request.Builder()
            .url("https://api.vpnprovider.example/api" + path)
            .header("Accept", "application/json")
        if (!token.isNullOrBlank()) {
            builder.header("Authorization", "Bearer $token")
        }
        if (method == "GET" || method == "HEAD") {
            return builder.method(method, null).build()
        }
        // DELETE carries a body only when one is given
        if (method == "DELETE") {
            builder.header("X-CSRF-Token", tokens.ensureCsrf())
            if (body == null) {
                return builder.method(method, null).build()
            }
            builder.header("Content-Type", "application/json")
            return builder.method(method, body.toString().toRequestBody(jsonType)).build()
        }
        builder.header("Content-Type", "application/json")
        builder.header("X-CSRF-Token", tokens.ensureCsrf())
        // OkHttp rejects POST with a null body, so a missing body is sent as an empty JSON object.
        val payload = (body ?: JSONObject()).toString()
        return builder.method(method, payload.toRequestBody(jsonType)).build()
    }

    /**
     * Form-style UTF-8 encoding from URLEncoder, applied to every caller value placed in a path
     * segment or query.
     */
    private fun encode(value: String): String = URLEncoder.encode(value, "UTF-8")

    /**
     * Matches by prefix, so the standalone register path is covered by the register entry. A 401
     * from any of these is returned as an error without a refresh attempt.
     */
    private fun isNoRefreshPath(path: String): Boolean = listOf(
        "/cabinet/auth/email/login",
        "/cabinet/auth/telegram/widget",
        "/cabinet/auth/refresh",
        "/cabinet/auth/email/register",
    ).any { path.startsWith(it) }

    /**
     * Looks for a message in this order: detail as an object with message, detail as a non-blank
     * string, then a top-level message. So {"detail":{"message":"x"}} gives x, while a blank
     * detail string gives null without checking message. An array reply yields null.
     */
    private fun extractError(parsed: Any): String? {
        if (parsed !is JSONObject) return null
        return when (val detail = parsed.opt("detail")) {
            is JSONObject -> detail.optString("message").takeIf { it.isNotBlank() }
            is String -> detail.takeIf { it.isNotBlank() }
            else -> parsed.optString("message").takeIf { it.isNotBlank() }
        }
    }

    /**
     * id is null only when the key is absent. emailVerified defaults to true when missing, and the
     * balance defaults to 0.
     */
    private fun parseUser(o: JSONObject): CabinetUser = CabinetUser(
        id = if (o.has("id")) o.optInt("id") else null,
        firstName = o.optString("first_name").takeIf { it.isNotBlank() },
        lastName = o.optString("last_name").takeIf { it.isNotBlank() },
        username = o.optString("username").takeIf { it.isNotBlank() },
        email = o.optString("email").takeIf { it.isNotBlank() },
        emailVerified = o.optBoolean("email_verified", true),
        balanceKopeks = o.optInt("balance_kopeks"),
    )

    /**
     * Tariffs and periods that are not objects are skipped, and the device limit defaults to 5
     * when the key is missing. Unlimited traffic comes from the server flag here, unlike in
     * parseLandingTariffs.
     */
    private fun parseTariffs(arr: JSONArray?): List<CabinetTariff> {
        if (arr == null) return emptyList()
        return buildList {
            for (i in 0 until arr.length()) {
                val t = arr.optJSONObject(i) ?: continue
                val periods = mutableListOf<TariffPeriod>()
                val pArr = t.optJSONArray("periods") ?: JSONArray()
                for (j in 0 until pArr.length()) {
                    val p = pArr.optJSONObject(j) ?: continue
                    periods.add(parsePeriod(p))
                }
                add(
                    CabinetTariff(
                        id = t.optInt("id"),
                        name = t.optString("name"),
                        isDaily = t.optBoolean("is_daily"),
                        dailyPriceKopeks = t.optInt("daily_price_kopeks"),
                        deviceLimit = t.optInt("device_limit", 5),
                        trafficLimitGb = t.optInt("traffic_limit_gb"),
                        isUnlimitedTraffic = t.optBoolean("is_unlimited_traffic"),
                        periods = periods,
                    ),
                )
            }
        }
    }

    /**
     * The discount fields become null unless they are present and positive, so an original price
     * of 0 or an absent one gives null rather than 0.
     */
    private fun parsePeriod(p: JSONObject): TariffPeriod {
        val original = p.optInt("original_price_kopeks")
        val discount = p.optInt("discount_percent")
        return TariffPeriod(
            days = p.optInt("days"),
            label = p.optString("label"),
            priceKopeks = p.optInt("price_kopeks"),
            priceLabel = p.optString("price_label").takeIf { it.isNotBlank() },
            originalPriceKopeks = if (p.has("original_price_kopeks") && original > 0) original else null,
            discountPercent = if (p.has("discount_percent") && discount > 0) discount else null,
        )
    }

    /**
     * Landing tariffs derive their limits locally. device_limit is at least 1, so 0 becomes 1.
     * max_device_limit is raised to at least that limit, so 3 with a limit of 5 gives 5, and it is
     * 10 when absent or null. A traffic limit of 99999 GB or more counts as unlimited.
     */
    private fun parseLandingTariffs(arr: JSONArray?): List<CabinetTariff> {
        if (arr == null) return emptyList()
        return buildList {
            for (i in 0 until arr.length()) {
                val t = arr.optJSONObject(i) ?: continue
                val periods = mutableListOf<TariffPeriod>()
                val pArr = t.optJSONArray("periods") ?: JSONArray()
                for (j in 0 until pArr.length()) {
                    val p = pArr.optJSONObject(j) ?: continue
                    periods.add(parsePeriod(p))
                }
                val traffic = t.optInt("traffic_limit_gb")
                val deviceLimit = t.optInt("device_limit", 1).coerceAtLeast(1)
                val maxDevices = if (t.has("max_device_limit") && !t.isNull("max_device_limit")) {
                    t.optInt("max_device_limit").coerceAtLeast(deviceLimit)
                } else {
                    10
                }
                add(
                    CabinetTariff(
                        id = t.optInt("id"),
                        name = t.optString("name"),
                        description = t.optString("description").takeIf { it.isNotBlank() },
                        deviceLimit = deviceLimit,
                        devicePriceKopeks = t.optInt("device_price_kopeks", 0),
                        maxDeviceLimit = maxDevices,
                        trafficLimitGb = traffic,
                        isUnlimitedTraffic = traffic >= 99999,
                        tierLevel = t.optInt("tier_level"),
                        periods = periods,
                    ),
                )
            }
        }
    }

    /**
     * Keeps a method only when its lowercased id contains one of the two allowed provider names
     * and none of the excluded ones. An id containing stars is dropped, and so is a plain card id,
     * for lacking an allowed name. Unlike parsePaymentMethods, it ignores is_available, does not
     * read options, and never sets a description.
     */
    private fun parseLandingPaymentMethods(arr: JSONArray?): List<PaymentMethod> {
        if (arr == null) return emptyList()
        return buildList {
            for (i in 0 until arr.length()) {
                val m = arr.optJSONObject(i) ?: continue
                val id = m.optString("method_id").ifBlank { m.optString("id") }
                val key = id.lowercase()
                if (id.isBlank()) continue
                // Only Platega and Wata providers are offered
                if ("stars" in key || "yookassa" in key || "yoo_kassa" in key || "cryptobot" in key || key == "crypto") continue
                if ("platega" !in key && "wata" !in key) continue
                val subs = m.optJSONArray("sub_options")
                val subOptions = if (subs != null) {
                    buildList {
                        for (j in 0 until subs.length()) {
                            val s = subs.optJSONObject(j) ?: continue
                            add(PaymentSubOption(s.optString("id"), s.optString("name")))
                        }
                    }
                } else {
                    emptyList()
                }
                add(
                    PaymentMethod(
                        id = id,
                        displayName = m.optString("display_name").ifBlank { id },
                        description = null,
                        minAmountKopeks = optIntOrNull(m, "min_amount_kopeks"),
                        maxAmountKopeks = optIntOrNull(m, "max_amount_kopeks"),
                        subOptions = subOptions,
                    ),
                )
            }
        }
    }

    /**
     * No filtering is done: non-object entries are skipped, and missing fields default to 0,
     * false, or NaN for price_rubles.
     */
    private fun parseTrafficPackages(arr: JSONArray): List<TrafficPackage> {
        return buildList {
            for (i in 0 until arr.length()) {
                val p = arr.optJSONObject(i) ?: continue
                add(
                    TrafficPackage(
                        gb = p.optInt("gb"),
                        priceKopeks = p.optInt("price_kopeks"),
                        priceRubles = p.optDouble("price_rubles"),
                        isUnlimited = p.optBoolean("is_unlimited"),
                    ),
                )
            }
        }
    }

    /**
     * Entries with is_available set to false are dropped, while a missing flag counts as
     * available. The id comes from method_id, else id; sub options come from sub_options, else
     * options; the display name falls back to name and then to the id.
     */
    private fun parsePaymentMethods(arr: JSONArray): List<PaymentMethod> {
        return buildList {
            for (i in 0 until arr.length()) {
                val m = arr.optJSONObject(i) ?: continue
                if (!m.optBoolean("is_available", true)) continue
                var id = m.optString("method_id")
                if (id.isBlank()) id = m.optString("id")
                if (id.isBlank()) continue
                val key = id.lowercase()
                // Only Platega and Wata providers are offered
                if ("stars" in key || "yookassa" in key || "cryptobot" in key || key == "crypto") continue
                if ("platega" !in key && "wata" !in key) continue
                val subs = m.optJSONArray("sub_options") ?: m.optJSONArray("options")
                val subOptions = if (subs != null) {
                    buildList {
                        for (j in 0 until subs.length()) {
                            val s = subs.optJSONObject(j) ?: continue
                            add(PaymentSubOption(s.optString("id"), s.optString("name")))
                        }
                    }
                } else {
                    emptyList()
                }
                add(
                    PaymentMethod(
                        id = id,
                        displayName = m.optString("display_name").ifBlank { m.optString("name", id) },
                        description = m.optString("description").takeIf { it.isNotBlank() },
                        minAmountKopeks = optIntOrNull(m, "min_amount_kopeks"),
                        maxAmountKopeks = optIntOrNull(m, "max_amount_kopeks"),
                        subOptions = subOptions,
                    ),
                )
            }
        }
    }

    /**
     * Separates a missing or explicit null value, which gives null, from a real number, so a limit
     * of 0 stays 0.
     */
    private fun optIntOrNull(o: JSONObject, key: String): Int? =
        if (o.has(key) && !o.isNull(key)) o.optInt(key) else null
}
