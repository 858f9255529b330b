/*
 * Turns a subscription body into Server entries, and rewrites one server's Xray JSON into a config
 * that can be launched. parseServers reads the body as a JSON array of full Xray configs, or as a
 * single such object. If that fails it falls back to share-link parsing. For each entry it picks
 * the proxy outbound, which supplies the protocol, host and port. buildRunnableConfig mutates one
 * JSONObject in place: it replaces the log and inbounds, strips geo-file rules, adds a default
 * route, ensures the service outbounds, rewrites DNS, prepends the bypass, push and DNS rules, and
 * fills in policy defaults. Because every step edits the same object, the call order decides the
 * final rule order and which arrays already exist.
 */
package net.drabevik.turravpn.core.xray

import net.drabevik.turravpn.Constants
import net.drabevik.turravpn.core.model.Server
import net.drabevik.turravpn.core.singbox.CountryResolver
import org.json.JSONArray
import org.json.JSONObject

/**
 * Парсит подписку Xray и собирает итоговый JSON-конфиг для запуска.
 *
 * Подписка отдаёт массив полных Xray-конфигов (с remarks), по одному на сервер,
 * либо один такой конфиг-объект.
 *
 * buildRunnableConfig превращает серверный конфиг в запускаемый: чистит routing,
 * добавляет правила по умолчанию, DNS и TUN-inbound.
 */
class XrayConfigParser {

    /**
     * Tags that findProxyOutbound never uses as a fallback proxy. The outbound tag is lowercased
     * before the lookup, so "DIRECT" is skipped too.
     */
    private val nonProxyTags = setOf("direct", "block", "dns-out", "api")

    /** Парсит body подписки в список серверов. */
    fun parseServers(body: String): List<Server> {
        val trimmed = body.trim()
        if (trimmed.isEmpty()) throw XrayParseException("Пустой ответ подписки.")
        // Only parseArray runs inside runCatching. An exception thrown in onSuccess, such as the
        // "no profiles" error, therefore propagates directly and does not reach the share-link
        // fallback in onFailure.
        return runCatching { parseArray(trimmed) }.fold(
            onSuccess = { array ->
                val usedNames = HashMap<String, Int>()
                val servers = ArrayList<Server>()
                for (i in 0 until array.length()) {
                    // Array elements that are not objects are skipped, but their index still
                    // counts toward the "Сервер N" default name.
                    val cfg = array.optJSONObject(i) ?: continue
                    val remark = cfg.optString("remarks").ifBlank { "Сервер ${i + 1}" }
                    // Duplicate remarks get numbered tags. For example, three configs named "DE"
                    // become "DE", "DE #2" and "DE #3", while displayName stays "DE" for all of
                    // them.
                    val seen = usedNames[remark] ?: 0
                    usedNames[remark] = seen + 1
                    val name = if (seen == 0) remark else "$remark #${seen + 1}"

                    // Protocol, host and port all come from this one outbound. When it is null,
                    // they end up as an empty string, null and null.
                    val proxy = findProxyOutbound(cfg)
                    val geo = CountryResolver.resolve(remark)
                    servers += Server(
                        tag = name,
                        displayName = remark,
                        configJson = cfg.toString(),
                        countryName = geo.countryName,
                        countryCode = geo.countryCode,
                        city = geo.city,
                        protocol = describeProtocol(proxy),
                        host = extractHost(proxy),
                        port = extractPort(proxy),
                    )
                }
                if (servers.isEmpty()) throw XrayParseException("В подписке нет ни одного профиля.")
                servers
            },
            onFailure = { err ->
                // Fallback: подписка может быть в формате share-links (vless://, ss://…).
                ShareLinkSubscriptionParser.tryParseServers(trimmed)?.let { return it }
                throw when {
                    // A body that looks like an HTML page gets its own message instead of the raw
                    // JSON parse error.
                    trimmed.startsWith("<!") || trimmed.startsWith("<html", ignoreCase = true) ->
                        XrayParseException(
                            "Сервер вернул HTML вместо подписки. Используйте ссылку " +
                                "sub.vpn-provider.example.",
                        )
                    // The body contains share-link schemes, yet the share-link parser returned
                    // null, so the error reports unparseable links rather than a JSON failure.
                    trimmed.contains("vless://") || trimmed.contains("ss://") ->
                        XrayParseException("Не удалось разобрать ссылки серверов в подписке.")
                    else -> err
                }
            },
        )
    }

    /**
     * Строит финальный JSON-конфиг, пригодный для запуска libXray/xray.
     */
    fun buildRunnableConfig(serverConfigJson: String, bypassRu: Boolean = true): String {
        // Any JSON syntax error, or a top-level array, ends up here as a single
        // XrayParseException.
        val config = runCatching { JSONObject(serverConfigJson) }.getOrNull()
            ?: throw XrayParseException("Конфиг профиля не является JSON-объектом.")

        // Уровень логов warning, access- и error-логи отключены.
        val log = JSONObject()
        log.put("loglevel", "warning")
        log.put("access", "none")
        log.put("error", "none")
        // The log block is replaced outright, so any log settings from the subscription are
        // discarded.
        config.put("log", log)

        // TUN-inbound
        val tunInbound = JSONObject().apply {
            put("tag", "tun-in")
            put("port", 0)
            put("protocol", "tun")
            put("settings", JSONObject().apply {
                put("name", Constants.TUN_NAME)
                put("MTU", Constants.TUN_MTU)
            })
            put("sniffing", JSONObject().apply { put("enabled", false) })
        }
        // The inbounds array is replaced, so after this the TUN inbound is the only inbound.
        config.put("inbounds", JSONArray().put(tunInbound))

        // A missing routing object is created and attached first, so every later step can edit it
        // in place.
        val routing = config.optJSONObject("routing") ?: JSONObject().also {
            config.put("routing", it)
        }
        // Geo rules are removed before the default rule is added. Otherwise a geo-based rule could
        // remain while the data files it references are unavailable.
        sanitizeRouting(routing)

        // Роутинг: если есть балансировщик, весь трафик идёт на него
        val balancerTag = firstBalancerTag(routing)
        if (balancerTag != null) {
            // Правило catch-all → balancerTag (мульти-сервер)
            ensureDefaultBalancerRule(routing, balancerTag)
        } else {
            // Одиночный сервер: используем найденный proxy outbound
            val sole = findProxyOutbound(config)
            // With no usable outbound, or one with a blank tag, the default rule targets the tag
            // "proxy".
            val soleTag = sole?.optString("tag")?.takeIf { it.isNotBlank() } ?: "proxy"
            ensureDefaultProxyRule(routing, soleTag)
        }

        // domainStrategy: если не задан, задаём IPIfNonMatch
        val ds = routing.optString("domainStrategy")
        // A domainStrategy the subscription already set is kept; only a blank or missing one
        // becomes IPIfNonMatch.
        routing.put("domainStrategy", ds.ifBlank { "IPIfNonMatch" })

        // This runs before ensureBlockOutbound, which reads "outbounds" with getJSONArray and
        // would throw if the array had not been created yet.
        ensureDirectOutbound(config)
        ensureDnsOutbound(config)
        ensureBlockOutbound(config)
        ensureDns(config)

        // RU-bypass: домены из BypassRules — напрямую
        if (bypassRu) prependBypassRule(routing)
        // Push-сервисы: напрямую, минуя прокси.
        prependPushRules(routing)
        // DNS-перехват и блокировка DoT — первыми правилами.
        prependDnsHijackRules(routing)

        // Политика: connIdle 800 с, handshake 25 с, статистика outbound.
        ensureConnIdlePolicy(config)

        // Serialisation produces compact JSON with no indentation.
        return config.toString()
    }

    /** Добавляет outbound dns-out (protocol dns), если его ещё нет. */
    private fun ensureDnsOutbound(root: JSONObject) {
        val outbounds = root.optJSONArray("outbounds") ?: JSONArray().also {
            root.put("outbounds", it)
        }
        for (i in 0 until outbounds.length()) {
            val o = outbounds.optJSONObject(i) ?: continue
            // Only the tag counts: the hijack rule routes to "dns-out" by name.
            if (o.optString("tag") == "dns-out") return
        }
        outbounds.put(JSONObject().apply {
            put("tag", "dns-out")
            put("protocol", "dns")
        })
    }

    /** Добавляет outbound block (blackhole) для правила DoT, если его ещё нет. */
    private fun ensureBlockOutbound(root: JSONObject) {
        // getJSONArray throws when the key is absent. This relies on ensureDirectOutbound and
        // ensureDnsOutbound having created the array earlier in buildRunnableConfig.
        val outbounds = root.getJSONArray("outbounds")
        for (i in 0 until outbounds.length()) {
            if (outbounds.optJSONObject(i)?.optString("tag") == "block") return
        }
        outbounds.put(JSONObject().put("tag", "block").put("protocol", "blackhole"))
    }

    /**
     * Перехват DNS (port "53") → dns-out и блокировка DoT (853),
     * prepend в routing.rules.
     */
    private fun prependDnsHijackRules(routing: JSONObject) {
        val src = routing.optJSONArray("rules") ?: JSONArray()
        var hasDns53 = false; var hasDot853 = false
        for (i in 0 until src.length()) {
            val r = src.optJSONObject(i) ?: continue
            // The check is a substring test on the port's string form. A rule to dns-out whose
            // port is "53" or a range string containing "53" suppresses the new rule.
            if (r.optString("outboundTag") == "dns-out" && r.opt("port")?.toString()?.contains("53") == true) hasDns53 = true
            if (r.optString("outboundTag") == "block" && r.opt("port")?.toString()?.contains("853") == true) hasDot853 = true
        }
        val extra = JSONArray()
        // Сначала блокируем DoT (TCP/853)
        if (!hasDot853) extra.put(JSONObject().apply {
            put("type", "field"); put("outboundTag", "block")
            put("network", "tcp"); put("port", "853")
        })
        if (!hasDns53) extra.put(JSONObject().apply {
            put("type", "field"); put("outboundTag", "dns-out")
            put("port", "53")
            put("network", "udp,tcp")
        })
        // When both rules already exist, the rules array is left untouched.
        if (extra.length() == 0) return
        val all = JSONArray()
        for (i in 0 until extra.length()) all.put(extra.get(i))
        for (i in 0 until src.length()) all.put(src.get(i))
        routing.put("rules", all)
    }

    /** Значения policy по умолчанию: connIdle, handshake и статистика outbound, если не заданы. */
    private fun ensureConnIdlePolicy(root: JSONObject) {
        val policy = root.optJSONObject("policy") ?: JSONObject().also {
            root.put("policy", it)
        }
        val levels = policy.optJSONObject("levels") ?: JSONObject().also {
            policy.put("levels", it)
        }
        // Defaults go into level "0" only. Values the subscription already set for connIdle or
        // handshake are kept.
        val l0 = levels.optJSONObject("0") ?: JSONObject().also { levels.put("0", it) }
        if (!l0.has("connIdle"))  l0.put("connIdle", 800)
        if (!l0.has("handshake")) l0.put("handshake", 25)
        val sys = policy.optJSONObject("system") ?: JSONObject().also {
            policy.put("system", it)
        }
        // Uplink and downlink statistics are enabled only when the keys are absent; an explicit
        // false is preserved.
        if (!sys.has("statsOutboundUplink"))    sys.put("statsOutboundUplink", true)
        if (!sys.has("statsOutboundDownlink"))  sys.put("statsOutboundDownlink", true)
    }

    /**
     * Prepend правил для push-сервисов: по доменам (domain[]) и по TCP-портам 5228-5230.
     */
    private fun prependPushRules(routing: JSONObject) {
        val domainRule = JSONObject().apply {
            put("type", "field")
            put("outboundTag", "direct")
            // The domain list is rebuilt from PushRules.domains on every call, and no duplicate
            // check is made against existing rules.
            put("domain", JSONArray(PushRules.domains))
        }
        val portRule = JSONObject().apply {
            put("type", "field")
            put("outboundTag", "direct")
            put("network", "tcp")
            put("port", "5228-5230")
        }
        val arr = routing.optJSONArray("rules") ?: JSONArray()
        // The domain rule comes before the port rule, and both come before every earlier rule.
        val new = JSONArray().put(domainRule).put(portRule)
        for (i in 0 until arr.length()) new.put(arr.get(i))
        routing.put("rules", new)
    }

    /**
     * Prepend правило bypass для RU-доменов.
     * Правило идёт первым — выигрывает первым совпадением.
     */
    private fun prependBypassRule(routing: JSONObject) {
        val domains = JSONArray(BypassRules.domains)
        // An empty bypass list adds no rule, because a rule with an empty domain array is not
        // added.
        if (domains.length() == 0) return
        val bypassRule = JSONObject().apply {
            put("type", "field")
            put("outboundTag", "direct")
            put("domain", domains)
        }
        val existing = routing.optJSONArray("rules") ?: JSONArray()
        val newArray = JSONArray().put(bypassRule)
        for (i in 0 until existing.length()) {
            newArray.put(existing.get(i))
        }
        routing.put("rules", newArray)
    }

    // ======================== внутренние ========================

    private fun parseArray(body: String): JSONArray {
        val t = body.trim()
        // The return inside runCatching exits parseArray on success. A failure falls through to
        // the next attempt.
        runCatching { return JSONArray(t) }
        // A single config object is wrapped into a one-element array, so callers always get an
        // array.
        runCatching { return JSONArray().put(JSONObject(t)) }
        throw XrayParseException("Не удалось разобрать ответ подписки как Xray-JSON.")
    }

    /**
     * Чистит routing.rules, убирая правила, завязанные на geoip:/geosite:/ext:.
     */
    private fun sanitizeRouting(routing: JSONObject) {
        // A missing rules array is left missing. The default-rule steps create it afterwards.
        val rules = routing.optJSONArray("rules") ?: return
        val kept = JSONArray()
        for (i in 0 until rules.length()) {
            // Entries that are not objects are dropped from the rebuilt array as well.
            val rule = rules.optJSONObject(i) ?: continue
            val refersGeo = referencesGeo(rule.optJSONArray("ip")) ||
                    referencesGeo(rule.optJSONArray("domain"))
            if (!refersGeo) kept.put(rule)
        }
        routing.put("rules", kept)
    }

    /**
     * Добавляет в routing.rules правило «всё остальное → outbound с proxyTag»,
     * если catch-all правила ещё нет. Ставим в конец.
     */
    private fun ensureDefaultProxyRule(routing: JSONObject, proxyTag: String) {
        val rules = routing.optJSONArray("rules") ?: JSONArray().also {
            routing.put("rules", it)
        }
        for (i in 0 until rules.length()) {
            val r = rules.optJSONObject(i) ?: continue
            // Any existing catch-all, even one pointing to a different outbound, stops the default
            // rule from being added.
            if (isCatchAll(r)) return // уже есть catch-all
        }
        val rule = JSONObject().apply {
            put("type", "field")
            put("network", "tcp,udp")
            put("outboundTag", proxyTag)
        }
        // The default rule goes last, so every more specific rule still matches first.
        rules.put(rule)
    }

    /**
     * Правило считается catch-all, если в нём нет других ключей, кроме
     * type/network/outboundTag/balancerTag/ruleTag, а network пуст или включает tcp.
     */
    private fun isCatchAll(rule: JSONObject): Boolean {
        val conditionKeys = setOf("type", "network", "outboundTag", "balancerTag", "ruleTag")
        for (key in rule.keys().asSequence().toList()) {
            // Any extra condition key, such as "port" or "domain", makes the rule non-catch-all.
            if (key !in conditionKeys) return false
        }
        val network = rule.optString("network")
        // For example, {"type":"field","outboundTag":"x"} counts as catch-all, while the same rule
        // with network "udp" does not.
        return network.isBlank() || network.contains("tcp")
    }

    /**
     * Возвращает tag первого balancer'а из routing.balancers[]
     * или null, если балансировщиков нет или tag пуст.
     */
    private fun firstBalancerTag(routing: JSONObject): String? {
        // Only the first balancer is used. Any other balancers get no default rule from here.
        val balancers = routing.optJSONArray("balancers") ?: return null
        val first = balancers.optJSONObject(0) ?: return null
        return first.optString("tag").takeIf { it.isNotBlank() }
    }

    /**
     * Добавляет правило «tcp,udp → balancerTag», если правила с этим balancerTag
     * и tcp в network ещё нет. Идемпотентно.
     */
    private fun ensureDefaultBalancerRule(routing: JSONObject, balancerTag: String) {
        val rules = routing.optJSONArray("rules") ?: JSONArray().also {
            routing.put("rules", it)
        }
        for (i in 0 until rules.length()) {
            val r = rules.optJSONObject(i) ?: continue
            // The match looks only at the balancer tag and whether "tcp" appears in network. Other
            // conditions on that rule are not checked.
            if (r.optString("balancerTag") == balancerTag &&
                r.optString("network").contains("tcp")) return
        }
        rules.put(JSONObject().apply {
            put("type", "field")
            put("network", "tcp,udp")
            put("balancerTag", balancerTag)
        })
    }

    /**
     * Adds a freedom outbound tagged "direct", which the bypass and push rules route to, unless
     * one with that tag already exists. It also creates the outbounds array when it is missing.
     */
    private fun ensureDirectOutbound(root: JSONObject) {
        val outbounds = root.optJSONArray("outbounds") ?: JSONArray().also {
            root.put("outbounds", it)
        }
        for (i in 0 until outbounds.length()) {
            val o = outbounds.optJSONObject(i) ?: continue
            if (o.optString("tag") == "direct") return
        }
        outbounds.put(JSONObject().apply {
            put("tag", "direct")
            put("protocol", "freedom")
        })
    }

    /**
     * Чистит и дополняет dns.servers: убирает localhost/local и DoH,
     * гарантирует TCP-DNS, задаёт queryStrategy UseIPv4.
     */
    private fun ensureDns(root: JSONObject) {
        val dns = root.optJSONObject("dns") ?: JSONObject().also { root.put("dns", it) }
        val servers = dns.optJSONArray("servers")
        // Убираем localhost/local; строковые адреса сохраняем обрезанными.
        val kept = JSONArray()
        var stripped = false
        if (servers != null) {
            for (i in 0 until servers.length()) {
                // String entries and object entries are both handled. Their address is read and
                // trimmed only for the localhost check.
                val entry = servers.opt(i) ?: continue
                val addr = when (entry) {
                    is String -> entry
                    is JSONObject -> entry.optString("address")
                    else -> ""
                }.trim()
                if (addr.equals("localhost", true) || addr.equals("local", true)) {
                    stripped = true
                    continue
                }
                // A string is stored in trimmed form, while an object is kept unchanged.
                kept.put(if (entry is String) addr else entry)
            }
        }

        // DoH-серверы убираем
        var cleaned = JSONArray()
        for (i in 0 until kept.length()) {
            val entry = kept.opt(i) ?: continue
            val addr = when (entry) {
                is String -> entry
                is JSONObject -> entry.optString("address")
                else -> ""
            }
            // Both plain and local DoH addresses are removed, whether they come as strings or as
            // objects.
            if (addr.startsWith("https://") || addr.startsWith("https+local://")) continue
            cleaned.put(entry)
        }
        var hasTcp = false
        for (i in 0 until cleaned.length()) {
            val entry = cleaned.opt(i)
            val addr = when (entry) {
                is String -> entry
                is JSONObject -> entry.optString("address")
                else -> ""
            }
            // The loop stops at the first TCP server, which is enough to keep the list as it is.
            // Note that the object addresses here are compared without trimming.
            if (addr.startsWith("tcp://") || addr.startsWith("tcp+local://")) { hasTcp = true; break }
        }
        // Нет TCP-DNS — добавляем в начало
        if (!hasTcp) {
            val prepended = JSONArray()
            prepended.put("tcp://1.1.1.1:53")
            prepended.put("tcp://8.8.8.8:53")
            for (i in 0 until cleaned.length()) prepended.put(cleaned.get(i))
            cleaned = prepended
        }
        if (cleaned.length() == 0) {
            cleaned.put("tcp://1.1.1.1:53")
            cleaned.put("1.1.1.1")
            cleaned.put("8.8.8.8")
        } else if (stripped && cleaned.length() < 2) {
            val ipv4 = cleaned.optString(0) == "1.1.1.1" ||
                (0 until cleaned.length()).any { cleaned.optString(it) == "1.1.1.1" }
            if (!ipv4) cleaned.put("1.1.1.1")
            dns.put("servers", cleaned)
            dns.put("queryStrategy", "UseIPv4")
            return
        }
        dns.put("servers", cleaned)
        // UseIPv4 is always written, overriding any queryStrategy from the subscription.
        dns.put("queryStrategy", "UseIPv4")
    }

    private fun referencesGeo(arr: JSONArray?): Boolean {
        if (arr == null) return false
        for (i in 0 until arr.length()) {
            // optString turns non-string elements into their string form. Such values never carry
            // these prefixes, so they count as non-geo.
            val s = arr.optString(i)
            if (s.startsWith("geoip:") || s.startsWith("geosite:") || s.startsWith("ext:")) {
                return true
            }
        }
        return false
    }

    /** Выбирает outbound для маршрутизации: сначала с tag "proxy", иначе первый
     * с не-служебным tag. */
    private fun findProxyOutbound(cfg: JSONObject): JSONObject? {
        val outbounds = cfg.optJSONArray("outbounds") ?: return null
        var fallback: JSONObject? = null
        for (i in 0 until outbounds.length()) {
            val ob = outbounds.optJSONObject(i) ?: continue
            val tag = ob.optString("tag")
            // An outbound tagged exactly "proxy" wins even if it comes after the fallback.
            // Otherwise the first non-service tag, including an empty tag, is used.
            if (tag == "proxy") return ob
            if (fallback == null && tag.lowercase() !in nonProxyTags) fallback = ob
        }
        return fallback // null, если подходящего outbound нет
    }

    private fun describeProtocol(ob: JSONObject?): String {
        if (ob == null) return ""
        val protocol = ob.optString("protocol")
        val network = ob.optJSONObject("streamSettings")?.optString("network").orEmpty()
        // For example, vless with network "ws" gives "vless/ws", while network "tcp" or no
        // streamSettings gives just "vless".
        return if (network.isNotBlank() && network != "tcp") "$protocol/$network" else protocol
    }

    /** Адрес в settings.vnext[0].address, settings.servers[0].address или settings.address. */
    private fun extractHost(ob: JSONObject?): String? {
        if (ob == null) return null
        val settings = ob.optJSONObject("settings") ?: return null
        // If vnext[0] exists, its address decides the result even when it is blank. In that case
        // the servers and settings.address paths are not tried.
        settings.optJSONArray("vnext")?.optJSONObject(0)?.let {
            return it.optString("address").takeIf { s -> s.isNotBlank() }
        }
        settings.optJSONArray("servers")?.optJSONObject(0)?.let {
            return it.optString("address").takeIf { s -> s.isNotBlank() }
        }
        return settings.optString("address").takeIf { it.isNotBlank() }
    }

    private fun extractPort(ob: JSONObject?): Int? {
        if (ob == null) return null
        val settings = ob.optJSONObject("settings") ?: return null
        settings.optJSONArray("vnext")?.optJSONObject(0)?.let {
            // Unlike extractHost, a vnext or servers entry without a port falls through to the
            // next location. optInt turns a non-numeric port into 0.
            if (it.has("port")) return it.optInt("port")
        }
        settings.optJSONArray("servers")?.optJSONObject(0)?.let {
            if (it.has("port")) return it.optInt("port")
        }
        return if (settings.has("port")) settings.optInt("port") else null
    }
}
