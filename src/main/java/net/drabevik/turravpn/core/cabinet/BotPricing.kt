package net.drabevik.turravpn.core.cabinet

import kotlin.math.max

/**
 * Экономика тарифов: цена периода + доплата за каждое устройство сверх базовых в тарифе за каждый месяц.
 */
object BotPricing {
    // Цена доп. устройства в месяц, если тариф её не задаёт.
    const val FALLBACK_DEVICE_PRICE_KOPEKS = 5000
    const val MAX_DEVICES = 10

    /**
     * Rounds to the nearest 30-day month, never below 1: 14 days gives 1, 45 gives 2, 365 gives
     * 12.
     */
    fun monthsFromDays(days: Int): Int = max(1, Math.round(days / 30.0).toInt())

    /**
     * Each device over the included count costs extra every month. Example: 90 days, 3 devices, 1
     * included, 5000 each adds 2*5000*3 = 30000.
     */
    fun priceWithDevices(
        basePeriodKopeks: Int,
        days: Int,
        devices: Int,
        includedDevices: Int = 1,
        devicePricePerMonthKopeks: Int = FALLBACK_DEVICE_PRICE_KOPEKS,
    ): Int = basePeriodKopeks +
        (max(0, devices - includedDevices.coerceAtLeast(1)) * devicePricePerMonthKopeks.coerceAtLeast(0) * monthsFromDays(days))

    /** Цена периода тарифа для заданного числа устройств (включает базовые из тарифа). */
    fun priceForTariff(tariff: CabinetTariff, period: TariffPeriod, devices: Int): Int =
        priceWithDevices(period.priceKopeks, period.days, devices, tariff.deviceLimit.coerceAtLeast(1),
            tariff.devicePriceKopeks.takeIf { it > 0 } ?: FALLBACK_DEVICE_PRICE_KOPEKS)

    /** Максимум устройств для тарифа (не сверх max_device_limit, не больше 50). */
    fun maxDevices(tariff: CabinetTariff): Int {
        // The floor is deviceLimit (at least 1). A deviceLimit above 50 makes coerceIn throw.
        return tariff.maxDeviceLimit.coerceIn(tariff.deviceLimit.coerceAtLeast(1), 50)
    }

    fun devicesLabel(n: Int): String {
        val m10 = n % 10; val m100 = n % 100
        // Russian plural: 1 and 21 take one form, 2–4 and 22 another, 11–14 the last.
        return when {
            m10 == 1 && m100 != 11 -> "$n устройство"
            m10 in 2..4 && (m100 !in 12..14) -> "$n устройства"
            else -> "$n устройств"
        }
    }

    fun periodTitleRu(days: Int): String = when {
        days <= 31 -> "1 Месяц"
        days <= 93 -> "3 Месяца"
        days <= 186 -> "6 Месяцев"
        else -> "Год"
    }
}
