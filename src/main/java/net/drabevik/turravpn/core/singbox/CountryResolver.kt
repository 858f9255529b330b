package net.drabevik.turravpn.core.singbox

import java.util.Locale

/**
 * Разбирает теги серверов (например `🇳🇱 Netherlands` или `NL-amsterdam-1`) и
 * извлекает из них country-code (двухбуквенный ISO), название страны для
 * UI и «город/имя» сервера.
 */
object CountryResolver {

    /** Словарь название→ISO. Ключи в нижнем регистре, поиск регистронезависимый. */
    private val COUNTRY_NAME_TO_CODE = mapOf(
        "netherlands" to "NL",
        "germany" to "DE",
        "france" to "FR",
        "finland" to "FI",
        "sweden" to "SE",
        "united kingdom" to "GB",
        "uk" to "GB",
        "united states" to "US",
        "usa" to "US",
        "turkey" to "TR",
        "poland" to "PL",
        "latvia" to "LV",
        "lithuania" to "LT",
        "estonia" to "EE",
        "japan" to "JP",
        "singapore" to "SG",
        "switzerland" to "CH",
        "austria" to "AT",
        "spain" to "ES",
        "italy" to "IT",
        "czech" to "CZ",
        "czechia" to "CZ",
        "russia" to "RU",
        "kazakhstan" to "KZ",
        "armenia" to "AM",
        "georgia" to "GE",
        "netherland" to "NL",
        "england" to "GB",
        // Русские названия
        "нидерланды" to "NL",
        "голландия" to "NL",
        "германия" to "DE",
        "франция" to "FR",
        "финляндия" to "FI",
        "швеция" to "SE",
        "великобритания" to "GB",
        "англия" to "GB",
        "сша" to "US",
        "америка" to "US",
        "турция" to "TR",
        "польша" to "PL",
        "латвия" to "LV",
        "литва" to "LT",
        "эстония" to "EE",
        "япония" to "JP",
        "сингапур" to "SG",
        "швейцария" to "CH",
        "австрия" to "AT",
        "испания" to "ES",
        "италия" to "IT",
        "чехия" to "CZ",
        "россия" to "RU",
        "казахстан" to "KZ",
        "армения" to "AM",
        "грузия" to "GE",
    )

    /** Обратно: ISO → каноническое русское название (для UI). */
    private val CODE_TO_COUNTRY_NAME = mapOf(
        "NL" to "Нидерланды",
        "DE" to "Германия",
        "FR" to "Франция",
        "FI" to "Финляндия",
        "SE" to "Швеция",
        "GB" to "Великобритания",
        "US" to "США",
        "TR" to "Турция",
        "PL" to "Польша",
        "LV" to "Латвия",
        "LT" to "Литва",
        "EE" to "Эстония",
        "JP" to "Япония",
        "SG" to "Сингапур",
        "CH" to "Швейцария",
        "AT" to "Австрия",
        "ES" to "Испания",
        "IT" to "Италия",
        "CZ" to "Чехия",
        "RU" to "Россия",
        "KZ" to "Казахстан",
        "AM" to "Армения",
        "GE" to "Грузия",
    )

    data class Resolved(
        val countryName: String?,
        val countryCode: String?,
        /** То что остаётся после выноса флага/country. Используем как city/имя сервера. */
        val city: String?,
    )

    /**
     * Разобрать тег. Возвращает null'ы для тех полей, которые вытащить не
     * удалось.
     */
    fun resolve(tag: String): Resolved {
        val t = tag.trim()

        var countryCode: String? = null
        var remainder = t

        // 1) Ведущий emoji-флаг (RI: 🇳🇱 ...). Два regional indicator → ISO.
        val firstGrapheme = sliceLeadingFlag(t)
        if (firstGrapheme != null) {
            val iso = flagToCode(firstGrapheme)
            if (iso != null) {
                countryCode = iso
                // The flag is removed before splitting, so step 2 sees only the text after it.
                remainder = t.removePrefix(firstGrapheme).trim()
            }
        }

        // 2) Разбиваем на «слова» по `-` / `|` / `·` / `—`.
        val parts = remainder.split(*delimiters).map { it.trim() }.filter { it.isNotEmpty() }
        var countryName: String? = null
        val nameWordsBuilder = mutableListOf<String>()

        for (part in parts) {
            // 2.1) Уже-ISO код (двухбуквенный, всё заглавное); "UK" берётся из словаря как GB.
            if (countryCode == null && part.length == 2 && part.all { it.isLetter() } && part == part.uppercase()) {
                countryCode = COUNTRY_NAME_TO_CODE[part.lowercase()] ?: part
                continue
            }
            // 2.2) Полное название страны (английское/русское), только первое найденное.
            if (countryName == null) {
                val asCode = COUNTRY_NAME_TO_CODE[part.lowercase()]
                if (asCode != null) {
                    // countryName keeps the tag's own spelling. A flag code already set wins over
                    // the name's code, so "🇩🇪 Netherlands" gives code DE with name "Netherlands".
                    countryName = part
                    if (countryCode == null) countryCode = asCode
                    continue
                }
            }
            // 2.3) Всё остальное — кандидат в city/name. Отрезаем суффикс из цифр.
            if (nameWordsBuilder.isEmpty() && part.any { it.isLetter() }) {
                nameWordsBuilder.add(stripTrailingNumber(part))
            }
        }

        // 3) Если country ещё не определён — попытка угадать по словам тега.
        if (countryCode == null) {
            // Splits the whole trimmed tag on non-letters, so tokens shorter than 4 letters ("uk",
            // "usa", "сша") and two-word keys ("united kingdom") never match here. Those only
            // match as whole delimited parts in step 2.2.
            val loweredTokens = t.lowercase().split(Regex("[^\\p{L}]+"))
            for (tok in loweredTokens) {
                if (tok.length < 4) continue
                val mapped = COUNTRY_NAME_TO_CODE[tok]
                if (mapped != null) {
                    // The name comes from the lowercased token, so "germany" becomes "Germany"
                    // instead of the Russian canonical name, and step 4 is skipped.
                    if (countryName == null) countryName = tok.replaceFirstChar { it.uppercase() }
                    countryCode = mapped
                    break
                }
            }
        }

        // 4) Если задан только code без name — достаём каноничное русское имя.
        if (countryName == null && countryCode != null) {
            countryName = CODE_TO_COUNTRY_NAME[countryCode]
        }

        val nameTail = nameWordsBuilder.joinToString(" ").ifEmpty { null }
        return Resolved(
            countryName = countryName,
            countryCode = countryCode,
            city = nameTail,
        )
    }

    private val delimiters = charArrayOf('-', '|', '·', '—')

    /** Убираем хвостовые цифры вроде `Netherlands 8956481` → `Netherlands`. */
    private fun stripTrailingNumber(s: String): String {
        val trimmed = s.trimEnd()
        var end = trimmed.length
        while (end > 0 && (trimmed[end - 1].isDigit() || trimmed[end - 1] == ' ')) end--
        return trimmed.substring(0, end).trim().ifEmpty { s }
    }

    /** Берём первые два символа, если они regional-indicator'ы. */
    private fun sliceLeadingFlag(s: String): String? {
        if (s.isEmpty()) return null
        val cp1 = s.codePointAt(0)
        val cp1Len = Character.charCount(cp1)
        // A regional indicator is a surrogate pair (2 chars), so a second code point is only read
        // if the string is longer than the first one.
        if (cp1Len >= s.length) return null
        val cp2 = s.codePointAt(cp1Len)
        val cp2Len = Character.charCount(cp2)
        // RI = U+1F1E6..U+1F1FF
        if (cp1 in 0x1F1E6..0x1F1FF && cp2 in 0x1F1E6..0x1F1FF) {
            return s.substring(0, cp1Len + cp2Len)
        }
        return null
    }

    /** Regional-indicator пара → `NL`. Возвращает null если пара не две RI. */
    private fun flagToCode(flag: String): String? {
        val cps = IntArray(2)
        var i = 0
        var pos = 0
        while (i < 2) {
            val cp = flag.codePointAt(pos)
            if (cp !in 0x1F1E6..0x1F1FF) return null
            cps[i] = cp
            pos += Character.charCount(cp)
            i++
        }
        return buildString {
            // The offset from U+1F1E6 gives the letter: U+1F1F3 − U+1F1E6 = 13 → 'N'.
            append(('A' + (cps[0] - 0x1F1E6)))
            append(('A' + (cps[1] - 0x1F1E6)))
        }
    }

    /**
     * Эмодзи-флаг для отображения в UI из двухбуквенного ISO.
     * `NL` → `🇳🇱`, иначе `🌐`.
     */
    fun flagOf(code: String?): String {
        // Locale.ROOT keeps uppercasing independent of the device locale. Null input gives the
        // globe.
        val normalized = code?.trim()?.uppercase(Locale.ROOT) ?: return "🌐"
        // Anything other than exactly two ASCII letters, including blank input, falls back to the
        // globe.
        if (normalized.length != 2 || normalized.any { it < 'A' || it > 'Z' }) return "🌐"
        // This is the reverse of flagToCode: 'L' − 'A' = 11 → U+1F1F1.
        val first = 0x1F1E6 + (normalized[0] - 'A')
        val second = 0x1F1E6 + (normalized[1] - 'A')
        return StringBuilder().appendCodePoint(first).appendCodePoint(second).toString()
    }
}
