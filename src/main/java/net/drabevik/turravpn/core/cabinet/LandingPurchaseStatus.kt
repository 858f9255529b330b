/*
 * Carries a status string with an optional subscription URL, cabinet email and password, and
 * auto-login token, each null by default.
 */
package net.drabevik.turravpn.core.cabinet

data class LandingPurchaseStatus(
    val status: String,
    val subscriptionUrl: String? = null,
    val cabinetEmail: String? = null,
    val cabinetPassword: String? = null,
    val autoLoginToken: String? = null,
)
