/*
 * Pairs a traffic amount in gigabytes with its price in kopeks.
 */
package net.drabevik.turravpn.core.cabinet

data class PendingTrafficPurchase(
    val gb: Int,
    val priceKopeks: Int,
)
