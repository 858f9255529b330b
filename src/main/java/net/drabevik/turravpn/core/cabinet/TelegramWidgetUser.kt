/*
 * Holds Telegram widget user data: id, auth date and hash are required, while names, username and
 * photo URL default to null.
 */
package net.drabevik.turravpn.core.cabinet

data class TelegramWidgetUser(
    val id: Long,
    val authDate: Long,
    val hash: String,
    val firstName: String? = null,
    val lastName: String? = null,
    val username: String? = null,
    val photoUrl: String? = null,
)
