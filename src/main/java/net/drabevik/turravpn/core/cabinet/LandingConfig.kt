/*
 * Groups a landing slug and title with its tariffs and payment methods.
 */
package net.drabevik.turravpn.core.cabinet

data class LandingConfig(
    val slug: String,
    val title: String,
    val tariffs: List<CabinetTariff>,
    val paymentMethods: List<PaymentMethod>,
)
