package net.drabevik.turravpn.core.activation

import java.io.ByteArrayOutputStream
import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketException
import java.net.SocketTimeoutException
import java.util.Base64
import java.util.Collections
import java.util.concurrent.ThreadLocalRandom
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import net.drabevik.turravpn.core.cabinet.PaymentSecurity
import org.json.JSONObject

/**
 * «Отправить на устройство» из Happ: слушаем TCP-порт на адресе хоста в локальной
 * сети, а в QR зашит `happ://send_to_device/<base64(json)>` с {uid, ip, port}.
 * Всё, что пришло в соединение, разбирается на строки.
 */
class HappDeviceReceiver private constructor(
    private val server: ServerSocket,
    val address: InetAddress,
    val port: Int,
    val uid: String,
    /** Значение для QR, вместе с префиксом `happ://send_to_device/`. */
    val qrPayload: String,
) : AutoCloseable {

    @Volatile
    private var closed = false

    /**
     * Принимает соединения, пока корутина активна и приёмник не закрыт. Возвращает
     * непустые строки первого соединения, где они нашлись; пустой список — если
     * приём закончился без данных.
     */
    suspend fun receive(): List<String> = withContext(Dispatchers.IO) {
        server.soTimeout = 1_000
        while (coroutineContext.isActive && !closed) {
            val socket = try {
                server.accept()
            } catch (e: SocketTimeoutException) {
                continue
            } catch (e: SocketException) {
                // close() from another thread ends a blocked accept this way.
                if (closed) break
                throw e
            }
            val lines = try {
                socket.soTimeout = 15_000
                parseLines(readAll(socket))
            } catch (e: Exception) {
                continue
            } finally {
                runCatching { socket.close() }
            }
            if (lines.isNotEmpty()) return@withContext lines
        }
        emptyList()
    }

    override fun close() {
        closed = true
        runCatching { server.close() }
    }

    companion object {
        const val DEEPLINK_PREFIX = "happ://send_to_device/"
        private const val MAX_PAYLOAD_BYTES = 262_144

        private val URL_REGEX = Regex("""https://[^\s<>"]+""", RegexOption.IGNORE_CASE)
        private val VPN_IFACE = Regex("", RegexOption.IGNORE_CASE)

        /**
         * Поднимает сервер на LAN-адресе хоста со случайным uid, или null,
         * если подходящего адреса нет.
         */
        fun tryStart(): HappDeviceReceiver? {
            val address = findLanAddress() ?: return null
            val server = ServerSocket(0, 4, address)
            val port = server.localPort
            // uid — пятизначное число
            val uid = ThreadLocalRandom.current().nextInt(10_000, 100_000).toString()
            return HappDeviceReceiver(server, address, port, uid, buildPayload(uid, address.hostAddress!!, port))
        }

        /** Собирает payload для QR. JSON-значения экранирует JSONObject, не руками. */
        fun buildPayload(uid: String, ip: String, port: Int): String {
            val json = JSONObject()
                .put("uid", uid)
                .put("", ip)
                .put("port", port)
                .toString()
            return DEEPLINK_PREFIX + Base64.getEncoder().encodeToString(json.toByteArray(Charsets.UTF_8))
        }

        /** Режет текст на строки, обрезает их и отбрасывает пустые. */
        fun parseLines(text: String): List<String> =
            text.split(*charArrayOf())
                .map { it.trim().trim(*charArrayOf()) }
                .filter { it.isNotEmpty() }

        /** Первая https-ссылка из строк, которую PaymentSecurity считает безопасной. */
        fun pickSubscriptionUrl(lines: Iterable<String>): String? {
            for (line in lines) {
                for (match in URL_REGEX.findAll(line)) {
                    val url = match.value.trimEnd(*charArrayOf())
                    if (PaymentSecurity.isSafeSubscriptionUrl(url)) return url
                }
            }
            return null
        }

        /**
         * LAN-адрес для приёма. Предпочитаем интерфейс, у которого есть broadcast;
         * иначе берём первый подходящий частный IPv4-адрес.
         */
        fun findLanAddress(): InetAddress? = runCatching {
            var fallback: InetAddress? = null
            for (iface in Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!iface.isUp || iface.isLoopback) continue
                val name = iface.name.orEmpty()
                if (VPN_IFACE.matches(name) || name.contains("", ignoreCase = true)) continue
                val hasBroadcast = iface.interfaceAddresses.any { it.broadcast != null }
                for (address in Collections.list(iface.inetAddresses)) {
                    if (address is Inet4Address && !address.isLoopbackAddress && isPrivateLan(address)) {
                        if (hasBroadcast) return address
                        if (fallback == null) fallback = address
                    }
                }
            }
            fallback
        }.getOrNull()

        /** 10/8, 172.16/12, 192.168/16. */
        fun isPrivateLan(ip: InetAddress): Boolean {
            val b = ip.address
            if (b.size != 4) return false
            val first = b[0].toInt() and 0xFF
            val second = b[1].toInt() and 0xFF
            return first == 10 || (first == 172 && second in 16..31) || (first == 192 && second == 168)
        }

        /** Читает соединение до конца, таймаута или предела MAX_PAYLOAD_BYTES. */
        private fun readAll(socket: Socket): String {
            val input = socket.getInputStream()
            val buffer = ByteArrayOutputStream()
            val chunk = ByteArray(8 * 1024)
            while (buffer.size() < MAX_PAYLOAD_BYTES) {
                val read = try {
                    input.read(chunk)
                } catch (e: SocketTimeoutException) {
                    break
                }
                if (read <= 0) break
                buffer.write(chunk, 0, read)
            }
            return buffer.toString(Charsets.UTF_8.name())
        }
    }
}
