package net.drabevik.turravpn.core.cabinet

/** Контекст pending-попытки покупки устройств. */
data class PendingDevicePurchase(
    val devices: Int,
    val priceKopeks: Int,
)
