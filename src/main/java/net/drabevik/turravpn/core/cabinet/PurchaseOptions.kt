/*
 * Groups a sales mode string, the balance in kopeks and the available tariffs.
 */
package net.drabevik.turravpn.core.cabinet

data class PurchaseOptions(
    val salesMode: String,
    val balanceKopeks: Int,
    val tariffs: List<CabinetTariff>,
)
