package net.drabevik.turravpn.core.model

/**
 * Платные страны в подписке помечаются remark-ом вроде "🔒 ..." или "... только платно".
 * Такой сервер клиент считает LOCKED: флаг isLocked ставится, конфиг очищается.
 */
object LockedTeasers {

    private const val LOCK_EMOJI = "🔒"
    private const val LOCK_TOKEN = "только платно"
    private const val LOCK_TOKEN_ALT = "только на платной"

    fun isLockedRemark(name: String?): Boolean {
        // Null or blank names are never locked.
        if (name.isNullOrBlank()) return false
        // Only the text tokens match case-insensitively. The emoji is checked on the original
        // name.
        val lower = name.lowercase()
        return name.contains(LOCK_EMOJI) ||
            lower.contains(LOCK_TOKEN) ||
            lower.contains(LOCK_TOKEN_ALT)
    }

    /**
     * Классификация в уже распарсенном списке серверов. Сравниваем по `displayName`,
     * потому что именно там маркер.
     */
    fun markFromSubscription(servers: List<Server>): List<Server> = servers.map { s ->
        if (s.isLocked) s
        else if (isLockedRemark(s.displayName)) s.copy(isLocked = true, configJson = "")
        else s
    }
}
