/*
 * Describes a tariff period by day count, label and kopek price; the price label, original price
 * and discount default to null.
 */
package net.drabevik.turravpn.core.cabinet

data class TariffPeriod(
    val days: Int,
    val label: String,
    val priceKopeks: Int,
    val priceLabel: String? = null,
    val originalPriceKopeks: Int? = null,
    val discountPercent: Int? = null,
)
