/*
 * Value holder for one tariff and its periods.
 */
package net.drabevik.turravpn.core.cabinet

/**
 * BotPricing counts deviceLimit as included devices; zero devicePriceKopeks selects its fallback
 * rate.
 */
data class CabinetTariff(
    val id: Int,
    val name: String,
    val description: String? = null,
    val isDaily: Boolean = false,
    val dailyPriceKopeks: Int = 0,
    val deviceLimit: Int = 1,
    val devicePriceKopeks: Int = 0,
    val maxDeviceLimit: Int = 10,
    val trafficLimitGb: Int = 0,
    val isUnlimitedTraffic: Boolean = false,
    val tierLevel: Int = 0,
    val periods: List<TariffPeriod> = emptyList(),
)
