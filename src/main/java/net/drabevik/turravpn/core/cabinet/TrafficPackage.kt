/*
 * Describes a traffic package by gigabytes and price in kopeks and rubles; it is not unlimited
 * unless set.
 */
package net.drabevik.turravpn.core.cabinet

data class TrafficPackage(
    val gb: Int,
    val priceKopeks: Int,
    val priceRubles: Double,
    val isUnlimited: Boolean = false,
)
