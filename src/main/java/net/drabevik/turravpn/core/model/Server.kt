package net.drabevik.turravpn.core.model

import net.drabevik.turravpn.core.singbox.CountryResolver

/**
 * Сервер как его видит приложение: стабильный ключ, имя для показа,
 * страна с городом, протокол, адрес — и готовый JSON конфига.
 */
data class Server(
    val tag: String,
    val displayName: String = tag,
    val configJson: String = "",
    /** Имя страны (null → неизвестно). */
    val countryName: String? = null,
    /** Код страны, null если неизвестна. */
    val countryCode: String? = null,
    val city: String? = null,
    /** Протокол outbound'а. */
    val protocol: String = "",
    /** IP/host outbound'а. */
    val host: String? = null,
    /** Порт outbound'а. */
    val port: Int? = null,
    /** Пинг в мс до [host]:[port] (null — неизвестен). */
    val pingMs: Int? = null,
    /** Сервер закрыт тарифом; `configJson` пуст. */
    val isLocked: Boolean = false
) {
    /** Короткая метка для бейджа: код страны в верхнем регистре или 🌐. */
    val badge: String
        get() = countryCode?.uppercase() ?: "🌐"

    /** Regional-indicator флаг (например 🇸🇪) по коду страны. */
    val flag: String
        get() = CountryResolver.flagOf(countryCode)

    /** displayName без ведущего flag-emoji — когда рисуем флаг отдельно, чтобы не было дубля. */
    val cleanName: String
        get() {
            // Пропускаем все ведущие regional-indicator символы.
            var i = 0
            // The loop stops at the first code point that is not a regional indicator, so flags
            // later in the name are kept.
            while (i < displayName.length) {
                val cp = Character.codePointAt(displayName, i)
                // Regional indicators lie outside the BMP, so each one advances i by 2. For
                // example, "🇸🇪 Stockholm" skips 4 chars, and the trim then gives "Stockholm".
                if (cp in 0x1F1E6..0x1F1FF) i += Character.charCount(cp) else break
            }
            // A name made only of flags gives an empty string.
            return displayName.substring(i).trim()
        }
}
