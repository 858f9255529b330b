// Stand-in for the libXray proxy core (a native Go library in the real app). It has only the members
// vpn/XrayEngine.kt calls: it checks what it is given and answers the way XrayEngine.checkResponse
// reads; it moves no traffic.
package libXray

import java.util.Base64
import org.json.JSONObject

/** Protects the core's outgoing sockets from the tunnel (VpnService.protect). */
interface DialerController {
    fun protectFd(fd: Long): Boolean
}

object LibXray {
    private var dialer: DialerController? = null
    private var listener: DialerController? = null
    private var tunFd: Int = -1

    /** The config of the running core, null while stopped. */
    @Volatile
    var runningConfig: String? = null
        private set

    fun registerDialerController(controller: DialerController) {
        dialer = controller
    }

    fun registerListenerController(controller: DialerController) {
        listener = controller
    }

    fun setTunFd(fd: Int) {
        tunFd = fd
    }

    /** Base64 of the run request: the data folder and the config. */
    fun newXrayRunFromJSONRequest(datDir: String, configJson: String): String =
        encode(JSONObject().put("datDir", datDir).put("configJSON", configJson))

    /** Runs the core from a request; the answer is Base64 of {success, err}. */
    fun runXrayFromJSON(request: String): String {
        val error = runCatching {
            val req = JSONObject(String(Base64.getDecoder().decode(request), Charsets.UTF_8))
            val config = JSONObject(req.getString("configJSON"))
            when {
                runningConfig != null -> "core is already running"
                tunFd < 0 -> "no TUN file descriptor"
                (config.optJSONArray("inbounds")?.length() ?: 0) == 0 -> "config has no inbounds"
                (config.optJSONArray("outbounds")?.length() ?: 0) == 0 -> "config has no outbounds"
                unknownProtocol(config) != null -> "unknown outbound protocol: ${unknownProtocol(config)}"
                else -> {
                    runningConfig = config.toString()
                    null
                }
            }
        }.getOrElse { "bad request: ${it.message}" }
        return encode(JSONObject().put("success", error == null).apply { error?.let { put("err", it) } })
    }

    fun stopXray(): String {
        val wasRunning = runningConfig != null
        runningConfig = null
        tunFd = -1
        return encode(JSONObject().put("success", wasRunning))
    }

    private val protocols = setOf("vless", "vmess", "trojan", "shadowsocks", "socks", "http", "wireguard", "freedom", "blackhole", "dns", "loopback")

    private fun unknownProtocol(config: JSONObject): String? {
        val outbounds = config.getJSONArray("outbounds")
        return (0 until outbounds.length()).map { outbounds.getJSONObject(it).optString("protocol") }.firstOrNull { it !in protocols }
    }

    private fun encode(o: JSONObject): String =
        Base64.getEncoder().encodeToString(o.toString().toByteArray(Charsets.UTF_8))
}
