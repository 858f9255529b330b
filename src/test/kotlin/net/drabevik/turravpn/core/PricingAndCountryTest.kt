/*
 * Checks tariff pricing in kopeks and country detection from server names. The price is the period
 * price plus, for each device above the tariff's included count, the device price per month of the
 * period; a zero device price falls back to a constant. It also pins rounding days to months,
 * Russian plural device labels, and resolving country code, city and flag.
 */
package net.drabevik.turravpn.core

import net.drabevik.turravpn.core.cabinet.BotPricing
import net.drabevik.turravpn.core.cabinet.CabinetTariff
import net.drabevik.turravpn.core.cabinet.TariffPeriod
import net.drabevik.turravpn.core.singbox.CountryResolver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class PricingAndCountryTest {
    @Test
    fun extraDevicesArePaidPerMonth() {
        val tariff = CabinetTariff(id = 1, name = "Base", deviceLimit = 2, devicePriceKopeks = 7000, maxDeviceLimit = 6)
        val quarter = TariffPeriod(days = 90, label = "3 месяца", priceKopeks = 60000)
        assertEquals(60000, BotPricing.priceForTariff(tariff, quarter, devices = 2))
        // Worked: 4 devices minus 2 included is 2 extra, times 7000, times 3 months for 90 days,
        // plus 60000 gives 102000.
        assertEquals(60000 + 2 * 7000 * 3, BotPricing.priceForTariff(tariff, quarter, devices = 4))
        // No device price in the tariff: the fallback price applies.
        assertEquals(60000 + BotPricing.FALLBACK_DEVICE_PRICE_KOPEKS * 3,
            BotPricing.priceForTariff(tariff.copy(devicePriceKopeks = 0), quarter, devices = 3))
        assertEquals(6, BotPricing.maxDevices(tariff))
        // 14 days still counts as one month.
        assertEquals(1, BotPricing.monthsFromDays(14))
        assertEquals(12, BotPricing.monthsFromDays(365))
        assertEquals(listOf("1 устройство", "3 устройства", "11 устройств", "22 устройства"),
            listOf(1, 3, 11, 22).map(BotPricing::devicesLabel))
        assertEquals("6 Месяцев", BotPricing.periodTitleRu(180))
    }

    @Test
    fun countryComesFromFlagCodeOrName() {
        // A flag emoji or a leading code gives the country, and the rest of the name gives the
        // city.
        with(CountryResolver.resolve("🇫🇮 Helsinki")) {
            assertEquals("FI", countryCode)
            assertEquals("Helsinki", city)
        }
        with(CountryResolver.resolve("NL-amsterdam-1")) {
            assertEquals("NL", countryCode)
            assertEquals("amsterdam", city)
        }
        // Country words in Russian or English resolve too; a name with none gives null.
        assertEquals("DE", CountryResolver.resolve("Германия | Берлин").countryCode)
        assertEquals("JP", CountryResolver.resolve("Fast japan server").countryCode)
        assertNull(CountryResolver.resolve("Сервер 1").countryCode)
        assertEquals("🇸🇪", CountryResolver.flagOf("se"))
        // A code that is not two letters gets the globe sign.
        assertEquals("🌐", CountryResolver.flagOf("S1"))
    }
}
