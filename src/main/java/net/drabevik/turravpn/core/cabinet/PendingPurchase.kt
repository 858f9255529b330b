package net.drabevik.turravpn.core.cabinet

/** Контекст pending-покупки тарифа. */
data class PendingPurchase(
    val tariffId: Int,
    val periodDays: Int,
    val priceKopeks: Int,
)
