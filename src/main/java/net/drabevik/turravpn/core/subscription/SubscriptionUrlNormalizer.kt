/*
 * Turns user input into an HTTPS subscription URL or null. normalize unwraps deep links by
 * recursing on their sub or url parameter, adds a scheme or the fixed subscription host, rewrites
 * older hosts, then requires a parseable https URI. isTrustedInput runs the same steps and then
 * checks the host against the provider's domains.
 */
package net.drabevik.turravpn.core.subscription

import java.net.URI
import java.net.URLDecoder

import kotlin.text.Regex
import kotlin.text.RegexOption

/**
 * Normalises the user-entered subscription string into an HTTPS URL,
 * handling deep-link prefixes, full URLs, and short sub-IDs.
 */
object SubscriptionUrlNormalizer {

    fun normalize(input: String): String? {
        val trimmed = input.trim()
        if (trimmed.isEmpty()) return null

        if (trimmed.startsWith("turravpn://", true)) {
            val extracted = extractDeepLinkSub(trimmed) ?: return null
            return normalize(extracted)
        }

        val withScheme =
            when {
                trimmed.startsWith("http://", true) ||
                    trimmed.startsWith("https://", true) ->
                    trimmed

                "/" !in trimmed && "." !in trimmed ->
                    "https://sub.vpnprovider.example/"
                        .trimEnd('/') + "/" + trimmed

                else -> "https://$trimmed"
            }

        val rewritten = rewriteLegacyHosts(withScheme)
        val uri = runCatching { URI(rewritten) }.getOrNull() ?: return null
        if (!uri.scheme.equals("https", true)) return null
        return rewritten
    }

    /** True for trusted subscription URLs or short codes. */
    fun isTrustedInput(input: String): Boolean {
        val trimmed = input.trim()
        if (trimmed.isEmpty()) return false
        if (trimmed.startsWith("turravpn://", true)) {
            val extracted = extractDeepLinkSub(trimmed) ?: return false
            return isTrustedInput(extracted)
        }
        val normalized = normalize(trimmed)
        if (normalized != null) return isSafeHost(normalized)
        return bareCode.matches(trimmed)
    }

    private val bareCode = Regex("")

    /**
     * Both patterns are case-insensitive prefixes; the first also drops the /sub/ segment, so the
     * code follows the host directly.
     */
    private fun rewriteLegacyHosts(url: String): String =
        url
            .replace(
                Regex("https://cab\\.vpnprovider\\.example/sub/", RegexOption.IGNORE_CASE),
                "https://sub.vpnprovider.example/",
            )
            .replace(
                Regex("https://b\\.vpnprovider\\.example/", RegexOption.IGNORE_CASE),
                "https://sub.vpnprovider.example/",
            )

    private fun isSafeHost(url: String): Boolean =
        runCatching {
            val host = URI(url).host?.lowercase() ?: return false
            // Subdomains must end with the dot-prefixed domain, so a host that merely ends in the
            // same letters fails; a URI without a host is rejected.
            host == "vpnprovider.example" ||
                host == "vpnprovider-alt.example" ||
                host.endsWith(".vpnprovider.example") ||
                host.endsWith(".vpnprovider-alt.example")
        }.getOrDefault(false)

    private fun extractDeepLinkSub(deepLink: String): String? {
        // Only the part after the first ? is read; keys are compared case-sensitively, and the
        // first non-blank decoded value wins.
        val query = deepLink.substringAfter('?', "")
        query.split('&').forEach { pair ->
            val kv = pair.split('=', limit = 2)
            if (kv.size == 2 && (kv[0] == "sub" || kv[0] == "url")) {
                val value = URLDecoder.decode(kv[1], "UTF-8")
                if (value.isNotBlank()) return value
            }
        }
        return null
    }
}
