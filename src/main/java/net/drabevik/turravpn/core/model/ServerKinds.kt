package net.drabevik.turravpn.core.model

/**
 * Классификация серверов подписки Remna по имени (авто-балансер, LTE, Wi-Fi)
 * и по профилю (xhttp).
 */
object ServerKinds {

    fun isRemnaAutoBalancer(server: Server): Boolean {
        val name = server.cleanName.normalizeRemna()
        if (name.contains("автовыбор")) return true
        // A bare "auto" is not enough; it must appear with a Wi-Fi or LTE token, e.g. "Auto LTE".
        if (name.contains("auto") && (name.contains("wifi") || name.contains("wi-fi") || name.contains("lte"))) {
            return true
        }
        return false
    }

    fun isLte(server: Server): Boolean {
        // Auto-balancers that mention LTE are excluded first, so they are never counted as LTE.
        if (isRemnaAutoBalancer(server)) return false
        val name = server.cleanName.normalizeRemna()
        return name.contains("lte")
    }

    /**
     * Wi-Fi сервер: не авто-балансер, не LTE, не игровой и не proxy.
     */
    fun isWifiCandidate(server: Server): Boolean {
        if (isRemnaAutoBalancer(server) || isLte(server)) return false
        val name = server.cleanName.normalizeRemna()
        // These words exclude a server even when its name also contains wifi.
        if (name.contains("игровой") || name.contains("proxy")) return false
        return name.contains("wi-fi") || name.contains("wifi") || name.contains("gemini")
    }

    fun withoutRemnaAuto(servers: List<Server>): List<Server> =
        servers.filterNot { isRemnaAutoBalancer(it) }

    fun isXhttpProfile(server: Server): Boolean {
        if (server.protocol.contains("xhttp", ignoreCase = true)) return true
        // Port 2083 alone marks a server as xhttp, whatever its protocol says.
        return server.port == 2083
    }

    /**
     * Для xhttp-профиля ищем незаблокированный не-xhttp сервер с тем же host на порту 443
     * и непустым конфигом; если такого нет — остаётся выбранный.
     */
    fun preferTcpTwin(servers: List<Server>, chosen: Server): Server {
        if (!isXhttpProfile(chosen)) return chosen
        // Without a host no twin can match.
        val host = chosen.host ?: return chosen
        return servers.firstOrNull { candidate ->
            if (candidate.isLocked || candidate.host != host || candidate.port != 443) return@firstOrNull false
            if (candidate.tag == chosen.tag || isXhttpProfile(candidate)) return@firstOrNull false
            candidate.configJson.isNotBlank()
        } ?: chosen
    }

    /**
     * A non-breaking hyphen and an en dash become '-', so "Wi‑Fi" matches "wi-fi".
     */
    private fun String.normalizeRemna(): String =
        lowercase().replace('\u2011', '-').replace('\u2013', '-').trim()
}
