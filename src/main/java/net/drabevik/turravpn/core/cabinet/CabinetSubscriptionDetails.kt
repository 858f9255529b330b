/*
 * Plain value holder for one subscription's traffic, devices, remaining days, status and balance.
 */
package net.drabevik.turravpn.core.cabinet

data class CabinetSubscriptionDetails(
    val id: Int,
    val trafficLimitGb: Int,
    val trafficUsedGb: Double,
    val trafficUsedPercent: Double,
    val deviceLimit: Int,
    val daysLeft: Int,
    val isActive: Boolean,
    val tariffName: String?,
    val balanceKopeks: Int = 0,
)
