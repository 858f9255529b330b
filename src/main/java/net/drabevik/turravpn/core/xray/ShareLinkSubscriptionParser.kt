package net.drabevik.turravpn.core.xray

import android.net.Uri
import android.util.Base64
import java.net.URLDecoder
import net.drabevik.turravpn.core.model.Server
import net.drabevik.turravpn.core.singbox.CountryResolver
import org.json.JSONArray
import org.json.JSONObject

/**
 * Поддержка подписок в формате `vless://` / `ss://`: share-ссылки разбираются вручную
 * и превращаются в Xray-профили.
 * Возвращает null, если тело не содержит share-ссылок (пусть сработает JSON-парсер).
 */
object ShareLinkSubscriptionParser {

    /**
     * Links that throw while parsing are dropped silently. Null comes back both when no line
     * starts with a supported scheme and when none of those lines parses. Repeated remarks get a
     * counter: three links named "DE" yield "DE", "DE #2" and "DE #3". The numbered name is stored
     * as tag, while the raw remark is stored as displayName and is also what CountryResolver sees.
     */
    fun tryParseServers(body: String): List<Server>? {
        val text = decodeSubscriptionText(body) ?: return null
        val links = text.lineSequence()
            .map { it.trim() }
            .filter { it.startsWith("vless://", ignoreCase = true) || it.startsWith("ss://", ignoreCase = true) }
            .toList()
        if (links.isEmpty()) return null

        val servers = mutableListOf<Server>()
        val nameCounts = mutableMapOf<String, Int>()
        // index counts every link line, including ones that later fail, so a blank remark on the
        // third line becomes "Сервер 3" even if earlier lines were dropped.
        links.forEachIndexed { index, link ->
            runCatching { linkToProfile(link) }.getOrNull()?.let { cfg ->
                val raw = cfg.optString("remarks").takeIf { it.isNotBlank() } ?: "Сервер ${index + 1}"
                val dup = nameCounts.getOrDefault(raw, 0)
                nameCounts[raw] = dup + 1
                val displayName = if (dup == 0) raw else "$raw #${dup + 1}"
                val outbounds = cfg.optJSONArray("outbounds")
                // Index 0 is the proxy outbound because baseProfile always puts it before the
                // "direct" one.
                val proxy = outbounds?.optJSONObject(0)
                val country = CountryResolver.resolve(raw)
                servers += Server(
                    tag = displayName,
                    displayName = raw,
                    configJson = cfg.toString(),
                    countryName = country.countryName,
                    countryCode = country.countryCode,
                    city = country.city,
                    protocol = describeProtocol(proxy),
                    host = extractHost(proxy),
                    port = extractPort(proxy),
                )
            }
        }
        return servers.takeIf { it.isNotEmpty() }
    }

    /** Тело подписки: сырой текст с vless:// / ss://, либо base64 от таких строк. */
    private fun decodeSubscriptionText(body: String): String? {
        // An HTML page throws instead of returning null, so the caller gets an error rather than
        // handing the page to the JSON parser. A body starting with "[" or "{" returns null so
        // that parser can take it.
        val trimmed = body.trim()
        if (trimmed.isEmpty()) return null
        if (trimmed.startsWith("<!") || trimmed.startsWith("<html", ignoreCase = true)) {
            throw XrayParseException("Сервер вернул HTML-страницу вместо подписки. Используйте ссылку sub.vpn-service.example.")
        }
        if (trimmed.startsWith("[") || trimmed.startsWith("{")) return null

        // Text that already contains a scheme is used as is. Only otherwise is the whole body
        // decoded as base64, and a decode failure or a decoded text without either scheme yields
        // null.
        if (trimmed.contains("vless://") || trimmed.contains("ss://")) return trimmed

        val decoded = runCatching { String(Base64.decode(trimmed, Base64.DEFAULT)) }.getOrNull()
            ?: return null
        return decoded.takeIf { it.contains("vless://") || it.contains("ss://") }
    }

    /**
     * share-link → Xray-профиль, собранный вручную. Покрывает vless (в т.ч. XHTTP) и ss.
     */
    private fun linkToProfile(link: String): JSONObject = when {
        link.startsWith("vless://", ignoreCase = true) -> vlessToProfile(link)
        link.startsWith("ss://", ignoreCase = true) -> ssToProfile(link)
        else -> throw XrayParseException("Неподдерживаемая ссылка: $link")
    }

    private fun vlessToProfile(link: String): JSONObject {
        val uri = Uri.parse(link)
        // Only the part before any ':' in the user info becomes the id. A link without user info
        // gives an empty id rather than an error.
        val uuid = uri.userInfo?.substringBefore(':').orEmpty()
        val host = uri.host ?: throw XrayParseException("vless без host")
        val port = uri.port.takeIf { it > 0 } ?: 443
        // Without a usable fragment the remark becomes host and port, e.g. "h:443".
        val remarks = uri.encodedFragment?.let { URLDecoder.decode(it, "UTF-8") }?.takeIf { it.isNotBlank() }
            ?: "$host:$port"

        val streamSettings = buildStreamSettings(uri)

        val proxy = JSONObject().apply {
            put("tag", "proxy")
            put("protocol", "vless")
            put("settings", JSONObject().apply {
                put("vnext", JSONArray().put(JSONObject().apply {
                    put("address", host)
                    put("port", port)
                    put("users", JSONArray().put(JSONObject().apply {
                        put("id", uuid)
                        // encryption defaults to "none"; flow is written only when the link
                        // carries it.
                        put("encryption", uri.getQueryParameter("encryption") ?: "none")
                        uri.getQueryParameter("flow")?.let { put("flow", it) }
                    }))
                }))
            })
            put("streamSettings", streamSettings)
        }

        return baseProfile(remarks, proxy)
    }

    private fun ssToProfile(link: String): JSONObject {
        val uri = Uri.parse(link)
        // Unlike vless, an empty fragment is kept as an empty remark, which tryParseServers then
        // replaces with its numbered "Сервер N" name.
        val remarks = uri.encodedFragment?.let { URLDecoder.decode(it, "UTF-8") } ?: "Shadowsocks"
        val host = uri.host ?: throw XrayParseException("ss без host")
        val port = uri.port.takeIf { it > 0 } ?: 8388

        val creds = uri.userInfo
        val (method, password) = decodeSsCredentials(creds.orEmpty(), link)

        val proxy = JSONObject().apply {
            put("tag", "proxy")
            put("protocol", "shadowsocks")
            put("settings", JSONObject().apply {
                put("servers", JSONArray().put(JSONObject().apply {
                    put("address", host)
                    put("port", port)
                    put("method", method)
                    put("password", password)
                }))
            })
        }

        return baseProfile(remarks, proxy)
    }

    private fun decodeSsCredentials(userInfo: String, fullLink: String): Pair<String, String> {
        if (userInfo.contains(':')) {
            // The limit of 2 keeps colons inside the password: "aes-256-gcm:pa:ss" gives method
            // "aes-256-gcm" and password "pa:ss".
            val parts = userInfo.split(':', limit = 2)
            return parts[0] to parts.getOrElse(1) { "" }
        }
        // base64(method:password)@host:port
        val decoded = runCatching { String(Base64.decode(userInfo, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)) }.getOrNull()
            ?: runCatching { String(Base64.decode(fullLink.substringAfter("ss://").substringBefore("@"), Base64.DEFAULT)) }.getOrNull()
            ?: throw XrayParseException("Не удалось разобрать ss://")
        val idx = decoded.indexOf(':')
        // idx <= 0 rejects both a decoded text with no colon and one with an empty method.
        if (idx <= 0) throw XrayParseException("Некорректный ss://")
        return decoded.substring(0, idx) to decoded.substring(idx + 1)
    }

    private fun buildStreamSettings(uri: Uri): JSONObject {
        // A link without type or security parameters yields plain tcp with no security key.
        val network = uri.getQueryParameter("type") ?: "tcp"
        val security = uri.getQueryParameter("security") ?: "none"
        return JSONObject().apply {
            put("network", network)
            // Any security value other than "none" is written, but only tls and reality get a
            // settings object below.
            if (security != "none") put("security", security)

            // Networks other than these four get only the "network" key and no transport object.
            when (network) {
                "ws" -> put("wsSettings", JSONObject().apply {
                    uri.getQueryParameter("path")?.let { put("path", it) }
                    uri.getQueryParameter("host")?.let { put("host", it) }
                })
                "grpc" -> put("grpcSettings", JSONObject().apply {
                    uri.getQueryParameter("serviceName")?.let { put("serviceName", it) }
                })
                "xhttp" -> put("xhttpSettings", JSONObject().apply {
                    uri.getQueryParameter("path")?.let { put("path", it) }
                    uri.getQueryParameter("host")?.let { put("host", it) }
                    uri.getQueryParameter("mode")?.let { put("mode", it) }
                    // An extra value that is not valid JSON is skipped through return@let instead
                    // of failing the whole link.
                    uri.getQueryParameter("extra")?.let { put("extra", runCatching { JSONObject(it) }.getOrNull() ?: return@let) }
                })
                "tcp" -> uri.getQueryParameter("headerType")?.let { headerType ->
                    put("tcpSettings", JSONObject().apply { put("header", JSONObject().put("type", headerType)) })
                }
            }

            if (security == "tls") {
                put("tlsSettings", JSONObject().apply {
                    uri.getQueryParameter("sni")?.let { put("serverName", it) }
                    uri.getQueryParameter("fp")?.let { put("fingerprint", it) }
                    // alpn is split on commas: "h2,http/1.1" becomes ["h2","http/1.1"].
                    uri.getQueryParameter("alpn")?.let { put("alpn", JSONArray(it.split(','))) }
                    // Only "1" or "true" enable it; any other value present writes false.
                    uri.getQueryParameter("allowInsecure")?.let { put("allowInsecure", it == "1" || it == "true") }
                })
            } else if (security == "reality") {
                put("realitySettings", JSONObject().apply {
                    uri.getQueryParameter("sni")?.let { put("serverName", it) }
                    uri.getQueryParameter("fp")?.let { put("fingerprint", it) }
                    uri.getQueryParameter("pbk")?.let { put("publicKey", it) }
                    uri.getQueryParameter("sid")?.let { put("shortId", it) }
                    uri.getQueryParameter("spx")?.let { put("spiderX", it) }
                })
            }
        }
    }

    /**
     * The single routing rule sends all tcp and udp traffic to the outbound tagged "proxy", so
     * both profile builders must use that tag. DNS goes to two fixed resolvers and asks only for
     * IPv4 answers.
     */
    private fun baseProfile(remarks: String, proxyOutbound: JSONObject): JSONObject = JSONObject().apply {
        put("remarks", remarks)
        put("dns", JSONObject().apply {
            put("servers", JSONArray(listOf("1.1.1.1", "8.8.8.8")))
            put("queryStrategy", "UseIPv4")
        })
        put("routing", JSONObject().apply {
            put("domainStrategy", "IPIfNonMatch")
            put("rules", JSONArray().put(JSONObject().apply {
                put("type", "field")
                put("network", "tcp,udp")
                put("outboundTag", "proxy")
            }))
        })
        // The proxy outbound stays first and "direct" second; tryParseServers and the extract
        // helpers read index 0 as the proxy.
        put("outbounds", JSONArray().put(proxyOutbound).put(JSONObject().apply {
            put("tag", "direct")
            put("protocol", "freedom")
        }))
    }

    private fun describeProtocol(ob: JSONObject?): String {
        ob ?: return ""
        val proto = ob.optString("protocol")
        val network = ob.optJSONObject("streamSettings")?.optString("network").orEmpty()
        // A vless ws link gives "vless/ws" and a tcp one gives "vless". Shadowsocks outbounds have
        // no streamSettings, so they show just "shadowsocks".
        return if (network.isNotBlank() && network != "tcp") "$proto/$network" else proto
    }

    private fun extractHost(ob: JSONObject?): String? {
        ob ?: return null
        val settings = ob.optJSONObject("settings") ?: return null
        // vnext exists only in vless outbounds and servers only in shadowsocks ones. A blank
        // address gives null.
        settings.optJSONArray("vnext")?.optJSONObject(0)?.let { return it.optString("address").takeIf { s -> s.isNotBlank() } }
        settings.optJSONArray("servers")?.optJSONObject(0)?.let { return it.optString("address").takeIf { s -> s.isNotBlank() } }
        return null
    }

    private fun extractPort(ob: JSONObject?): Int? {
        ob ?: return null
        val settings = ob.optJSONObject("settings") ?: return null
        // The has check makes a missing port come back as null rather than the 0 that optInt would
        // give.
        settings.optJSONArray("vnext")?.optJSONObject(0)?.let { v -> if (v.has("port")) return v.optInt("port") }
        settings.optJSONArray("servers")?.optJSONObject(0)?.let { s -> if (s.has("port")) return s.optInt("port") }
        return null
    }
}
