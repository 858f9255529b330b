/*
 * Turns a server list into one Xray config that load-balances across several of those servers.
 * pool() picks up to four Wi-Fi servers and three LTE servers and tags them wifi-N and lte-N.
 * build() then takes the first member's config as its base. It replaces that config's outbounds
 * with each member's proxy outbound, renamed to the member's tag. It sends every rule that pointed
 * at "proxy" to a leastLoad balancer and adds a burst observatory that probes the members. Call
 * pool() first, then call build() with a non-empty pool; preferred holds server tags, not outbound
 * tags.
 */
package net.drabevik.turravpn.core.xray

import net.drabevik.turravpn.core.model.Server
import net.drabevik.turravpn.core.model.ServerKinds
import org.json.JSONArray
import org.json.JSONObject

object SmartBalancer {
    const val BALANCER_TAG = "smart"

    enum class NetworkKind { Wifi, Cellular, Other }

    /**
     * lte repeats the tag prefix; defaultFallback reads the flag, while the balancer costs match
     * the tag text.
     */
    data class Member(val outboundTag: String, val server: Server, val lte: Boolean)

    data class Pool(val members: List<Member>) {
        val isEmpty: Boolean get() = members.isEmpty()

        /**
         * Returns null for a server that is not in the pool, and build() then drops that entry
         * through mapNotNull.
         */
        fun tagFor(serverTag: String): String? =
            members.firstOrNull { it.server.tag == serverTag }?.outboundTag

        fun serverFor(outboundTag: String): Server? =
            members.firstOrNull { it.outboundTag == outboundTag }?.server
    }

    fun pool(servers: List<Server>): Pool {
        // A Wi-Fi candidate must not be special (Gemini, USA or US-coded) and must parse to a
        // usable proxy outbound.
        val wifiSource = servers.filter {
            ServerKinds.isWifiCandidate(it) && !isSpecial(it) && hasProxy(it)
        }
        val preferredWifi = preferPrimaryWifi(wifiSource)
        // Keeps one server per host key (the host, or the tag when host is null), capped at
        // MAX_WIFI.
        val sameProxy = preferredWifi.distinctBy { it.host ?: it.tag }.take(MAX_WIFI)
        // If no Wi-Fi candidate survives, falls back to any server that is not LTE, not a Remna
        // auto-balancer and not gaming, and that has a proxy; special servers are allowed here.
        val wifi = sameProxy.ifEmpty {
            preferPrimaryWifi(
                servers.filterNot {
                    ServerKinds.isLte(it) || ServerKinds.isRemnaAutoBalancer(it)
                }.filterNot(::isGaming)
                    .filter(::hasProxy),
            )
                .distinctBy { it.host ?: it.tag }
                .take(MAX_WIFI)
        }
        // Interleaving comes before the cap, so LTE servers from countries A, A, B, B give A, B, A
        // after take(3).
        val lte = byCountryRoundRobin(
            servers.filter { ServerKinds.isLte(it) && hasProxy(it) }
                .distinctBy { it.host ?: it.tag },
        ).take(MAX_LTE)
        // Numbering starts at 1; the selector and the "^lte-" cost match these prefixes.
        val members = wifi.mapIndexed { i, s -> Member("wifi-${i + 1}", s, lte = false) } +
            lte.mapIndexed { i, s -> Member("lte-${i + 1}", s, lte = true) }
        return Pool(members)
    }

    fun build(pool: Pool, network: NetworkKind, preferred: List<String>): String {
        require(!pool.isEmpty) { "Пустой пул автовыбора" }
        // The first member is Wi-Fi whenever any Wi-Fi member exists, and the base keeps its
        // routing and every other section not overwritten below.
        val base = JSONObject(pool.members.first().server.configJson)
        val outbounds = JSONArray()
        pool.members.forEach { member ->
            val proxy = proxyOutbound(JSONObject(member.server.configJson)) ?: return@forEach
            proxy.put("tag", member.outboundTag)
            outbounds.put(proxy)
        }
        // Only the base's service outbounds survive, placed after the members; its own proxy and
        // other outbounds are dropped.
        base.optJSONArray("outbounds")?.let { old ->
            for (i in 0 until old.length()) {
                val item = old.optJSONObject(i) ?: continue
                if (item.optString("protocol") in SERVICE_PROTOCOLS) outbounds.put(item)
            }
        }
        base.put("outbounds", outbounds)

        val routing = base.optJSONObject("routing") ?: JSONObject().also { base.put("routing", it) }
        val rules = routing.optJSONArray("rules") ?: JSONArray()
        for (i in 0 until rules.length()) {
            val rule = rules.optJSONObject(i) ?: continue
            // No outbound is tagged "proxy" any more, so such rules must point at the balancer
            // instead.
            if (rule.optString("outboundTag") == "proxy") {
                rule.remove("outboundTag")
                rule.put("balancerTag", BALANCER_TAG)
            }
        }
        routing.put("rules", rules)

        val preferredTags = preferred.mapNotNull(pool::tagFor)
        // The first preferred tag found in the pool becomes the fallback; with none, the choice
        // depends on the network kind.
        val fallback = preferredTags.firstOrNull()
            ?: defaultFallback(pool, network)
        // LTE members cost 4.0 and each preferred tag costs 0.5, and a preferred LTE member
        // matches both entries.
        val costs = JSONArray()
            .put(JSONObject().put("regexp", true).put("match", "^lte-").put("value", LTE_COST))
        preferredTags.forEach { tag ->
            costs.put(JSONObject().put("regexp", false).put("match", tag).put("value", PREFERRED_COST))
        }
        routing.put(
            "balancers",
            JSONArray().put(
                JSONObject()
                    .put("tag", BALANCER_TAG)
                    .put("selector", JSONArray(listOf("wifi-", "lte-")))
                    .put("fallbackTag", fallback)
                    .put(
                        "strategy",
                        JSONObject()
                            .put("type", "leastLoad")
                            .put(
                                "settings",
                                JSONObject()
                                    .put("expected", 1)
                                    .put("maxRTT", MAX_RTT)
                                    .put("tolerance", TOLERANCE)
                                    .put("costs", costs),
                            ),
                    ),
            ),
        )
        // Any existing observatory is replaced by a burst observatory over the same prefixes; it
        // probes every 5m on Wi-Fi and every 10m otherwise.
        base.remove("observatory")
        base.put(
            "burstObservatory",
            JSONObject().put(
                "subjectSelector",
                JSONArray(listOf("wifi-", "lte-")),
            ).put(
                "pingConfig",
                JSONObject()
                    .put("destination", PROBE_URL)
                    .put("httpMethod", "GET")
                    .put("connectivity", "")
                    .put("interval", if (network == NetworkKind.Wifi) PROBE_INTERVAL_WIFI else PROBE_INTERVAL_CELL)
                    .put("sampling", PROBE_SAMPLING)
                    .put("timeout", PROBE_TIMEOUT),
            ),
        )
        base.remove("metrics")
        base.put("remarks", "Умный автовыбор")
        return base.toString()
    }

    /**
     * On Wi-Fi this returns the first Wi-Fi member, else the first LTE member; on other networks
     * the order is reversed, so wifi-1, wifi-2, lte-1 on Cellular gives lte-1.
     */
    private fun defaultFallback(pool: Pool, network: NetworkKind): String {
        val lte = pool.members.firstOrNull { it.lte }?.outboundTag
        val wifi = pool.members.firstOrNull { !it.lte }?.outboundTag
        return when (network) {
            NetworkKind.Wifi -> wifi ?: lte
            else -> lte ?: wifi
        } ?: pool.members.first().outboundTag
    }

    /**
     * A malformed config counts as having no proxy instead of throwing.
     */
    private fun hasProxy(server: Server): Boolean =
        runCatching {
            server.configJson.isNotBlank() &&
                proxyOutbound(JSONObject(server.configJson)) != null
        }.getOrDefault(false)

    // Prefers the outbound tagged "proxy", otherwise the first non-service outbound.
    private fun proxyOutbound(cfg: JSONObject): JSONObject? {
        val outbounds = cfg.optJSONArray("outbounds") ?: return null
        var fallback: JSONObject? = null
        for (i in 0 until outbounds.length()) {
            val ob = outbounds.optJSONObject(i) ?: continue
            if (ob.optString("protocol") in SERVICE_PROTOCOLS) continue
            // Re-parsing from a string gives a copy, so renaming the tag in build() leaves the
            // server's own config untouched.
            if (ob.optString("tag") == "proxy") return JSONObject(ob.toString())
            if (fallback == null) fallback = ob
        }
        return fallback?.let { JSONObject(it.toString()) }
    }

    // Interleaves servers so consecutive entries come from different countries.
    private fun byCountryRoundRobin(servers: List<Server>): List<Server> {
        // Each pass takes one server from each country group, in first-seen order, until every
        // server is placed.
        val groups = servers.groupBy { it.countryCode ?: it.tag }.values.map(::ArrayDeque)
        val result = ArrayList<Server>(servers.size)
        while (result.size < servers.size) {
            groups.forEach { group -> group.removeFirstOrNull()?.let(result::add) }
        }
        return result
    }

    /**
     * A '№' in the cleaned name marks a secondary profile.
     */
    private fun isSecondary(server: Server): Boolean =
        server.cleanName.contains('№')

    // Picks one server per host, preferring primary non-XHTTP profiles.
    private fun preferPrimaryWifi(servers: List<Server>): List<Server> =
        servers.groupBy { it.host ?: it.tag }
            .values
            .map { group ->
                group.firstOrNull { !isSecondary(it) && !ServerKinds.isXhttpProfile(it) }
                    ?: group.firstOrNull { !ServerKinds.isXhttpProfile(it) }
                    ?: group.firstOrNull { !isSecondary(it) }
                    ?: group.first()
            }

    /**
     * The name matches are case-insensitive because the name is lowercased first.
     */
    private fun isSpecial(server: Server): Boolean {
        val name = server.cleanName.lowercase()
        return "gemini" in name ||
            "сша" in name ||
            "usa" in name ||
            server.countryCode.equals("US", ignoreCase = true)
    }

    /**
     * Used only by the fallback Wi-Fi selection.
     */
    private fun isGaming(server: Server): Boolean {
        val name = server.cleanName.lowercase()
        return "игровой" in name || "proxy" in name
    }

    const val PROBE_URL = "https://www.gstatic.com/webp/gallery/1.webp"
    private const val MAX_WIFI = 4
    private const val MAX_LTE = 3
    private const val LTE_COST = 4.0
    private const val PREFERRED_COST = 0.5
    private const val MAX_RTT = "5s"
    private const val TOLERANCE = 0.2
    private const val PROBE_INTERVAL_WIFI = "5m"
    private const val PROBE_INTERVAL_CELL = "10m"
    private const val PROBE_SAMPLING = 2
    private const val PROBE_TIMEOUT = "6s"
    /**
     * Outbounds with these protocols are never chosen as a proxy, and these are the only outbounds
     * kept from the base.
     */
    private val SERVICE_PROTOCOLS = setOf("freedom", "blackhole", "dns", "loopback")
}
