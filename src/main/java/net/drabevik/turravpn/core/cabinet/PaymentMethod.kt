/*
 * Describes a payment option with optional sub-options and optional kopek bounds, which
 * supportsAmount checks an amount against.
 */
package net.drabevik.turravpn.core.cabinet

data class PaymentMethod(
    val id: String,
    val displayName: String,
    val description: String? = null,
    val subOptions: List<PaymentSubOption> = emptyList(),
    val minAmountKopeks: Int? = null,
    val maxAmountKopeks: Int? = null,
) {
    /**
     * A null bound sets no limit, and both bounds are inclusive: with min 100 and max 500, amounts
     * 100 and 500 pass while 99 fails.
     */
    fun supportsAmount(kopeks: Int): Boolean {
        if (minAmountKopeks != null && kopeks < minAmountKopeks) return false
        if (maxAmountKopeks != null && kopeks > maxAmountKopeks) return false
        return true
    }
}
