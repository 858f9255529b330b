/*
 * Fetches a subscription over HTTP and turns it into a SubscriptionBundle, reporting every failure
 * as a SubscriptionException with a kind and a user-facing message. The input is normalized to a
 * URL first, then requested with a fixed User-Agent and the device headers from HwidProvider. The
 * response headers are parsed into subscription metadata, and the body is handed to
 * XrayConfigParser for the server list. Failures are checked in a fixed order: URL, transport,
 * HTTP status, body read, blank body, parse, then expiry.
 */
package net.drabevik.turravpn.core.subscription

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.drabevik.turravpn.core.device.HwidProvider
import net.drabevik.turravpn.core.xray.XrayConfigParser
import net.drabevik.turravpn.core.xray.XrayParseException
import net.drabevik.turravpn.core.model.Subscription
import net.drabevik.turravpn.core.model.SubscriptionBundle
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.IOException
import java.util.concurrent.TimeUnit

class RemnawaveSubscriptionService(
    private val parser: XrayConfigParser,
    private val hwid: HwidProvider,
) : SubscriptionService {

    /**
     * callTimeout bounds the whole call, including reading the body, so a slow body read surfaces
     * as the IOException handled inside fetch.
     */
    private val http = OkHttpClient.Builder()
        .callTimeout(20, TimeUnit.SECONDS)
        .build()

    /**
     * Runs on Dispatchers.IO because execute() and body reading below block the thread.
     */
    override suspend fun fetch(urlOrCode: String): SubscriptionBundle = withContext(Dispatchers.IO) {
        val url = resolveUrl(urlOrCode)
            ?: throw SubscriptionException(
                SubscriptionErrorKind.InvalidUrl,
                "Ссылка или код подписки выглядят некорректно.",
            )

        // OkHttp's url() throws IllegalArgumentException for strings it cannot parse as http or
        // https, so a normalized but malformed URL still ends up as InvalidUrl.
        val builder = try {
            Request.Builder()
                .url(url)
                .header("User-Agent", "Happ/1.16.0")
        } catch (e: IllegalArgumentException) {
            throw SubscriptionException(
                SubscriptionErrorKind.InvalidUrl,
                "Ссылка или код подписки выглядят некорректно.",
            )
        }
        builder.header("X-HWID", hwid.getHwid())
        builder.header("X-Device-Model", hwid.deviceModel)
        builder.header("X-Device-OS", hwid.deviceOs)

        val response = try {
            // Any exception from the blocking call, not only IOException, becomes a retryable
            // Network error.
            http.newCall(builder.build()).execute()
        } catch (e: Exception) {
            throw SubscriptionException(
                SubscriptionErrorKind.Network,
                "Нет связи с сервером подписки. Проверьте интернет.",
                retryable = true,
            )
        }

        // use closes the response on every path, including the throws inside this block.
        response.use { resp ->
            if (!resp.isSuccessful) throw httpError(resp.code)
            // A missing body is treated like an empty one. A drop or the call timeout while it is
            // read is the same retryable Network error as above.
            val body = try {
                resp.body?.string().orEmpty()
            } catch (e: IOException) {
                throw SubscriptionException(
                    SubscriptionErrorKind.Network,
                    "Нет связи с сервером подписки. Проверьте интернет.",
                    retryable = true,
                )
            }
            // A blank body is reported as Empty and is not marked retryable, unlike the transport
            // failures above.
            if (body.isBlank()) {
                throw SubscriptionException(
                    SubscriptionErrorKind.Empty,
                    "Подписка пустая.",
                )
            }

            val userInfo = SubscriptionHeaderParser.parseUserInfo(
                resp.header("subscription-userinfo")
            )
            val title = SubscriptionHeaderParser.parseTitle(resp.header("profile-title"))
            val supportUrl = resp.header("support-url")
            val updateIntervalHours = SubscriptionHeaderParser.parseUpdateIntervalHours(
                resp.header("profile-update-interval")
            )

            val servers = try {
                parser.parseServers(body)
            } catch (e: XrayParseException) {
                throw SubscriptionException(
                    SubscriptionErrorKind.InvalidFormat,
                    "Не удалось разобрать конфигурацию: ${e.message}",
                )
            }

            val subscription = Subscription(
                url = url,
                title = title,
                supportUrl = supportUrl,
                updateIntervalHours = updateIntervalHours,
                userInfo = userInfo,
            )

            // Expiry is checked only after parsing, so an expired subscription with an unparsable
            // body reports InvalidFormat rather than Expired.
            if (!subscription.isActive) {
                throw SubscriptionException(
                    SubscriptionErrorKind.Expired,
                    "Срок действия подписки истёк.",
                )
            }

            SubscriptionBundle(
                subscription = subscription,
                rawConfig = body,
                servers = servers,
            )
        }
    }

    /**
     * Maps a non-success status to an error. For example, 404 gives InvalidUrl, 503 gives a
     * retryable Network error with the code in its message, and 302 gives Network with retryable
     * false.
     */
    private fun httpError(code: Int): SubscriptionException = when (code) {
        in 400..499 -> SubscriptionException(
            SubscriptionErrorKind.InvalidUrl,
            "Подписка не найдена. Проверьте ссылку или код.",
        )
        // 502 gets its own message and leaves retryable at the constructor's default.
        502 -> SubscriptionException(
            SubscriptionErrorKind.Network,
            "Подписка не найдена или сервер подписки временно недоступен. Проверьте ссылку и попробуйте позже.",
        )
        else -> SubscriptionException(
            SubscriptionErrorKind.Network,
            "Сервер подписки временно недоступен (ошибка $code). Попробуйте позже.",
            retryable = code >= 500,
        )
    }

    private fun resolveUrl(input: String): String? = SubscriptionUrlNormalizer.normalize(input)
}
