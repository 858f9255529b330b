/*
 * Holds a cabinet user's profile; every field has a default, so partial data still builds an
 * instance.
 */
package net.drabevik.turravpn.core.cabinet

data class CabinetUser(
    val id: Int? = null,
    val firstName: String? = null,
    val lastName: String? = null,
    val username: String? = null,
    val email: String? = null,
    val emailVerified: Boolean = true,
    val balanceKopeks: Int = 0,
)
