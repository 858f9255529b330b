/*
 * Orders payment methods lowest rank first, ranking each one by case-insensitive substring checks
 * on its id.
 */
package net.drabevik.turravpn.state

import net.drabevik.turravpn.core.cabinet.PaymentMethod

class PaymentMethodComparator : Comparator<PaymentMethod> {
    // Platega methods first, then Wata, then everything else
    private fun rank(pm: PaymentMethod) = when {
        // An id containing both words ranks 0, since the first match wins.
        pm.id.contains("platega", ignoreCase = true) -> 0
        pm.id.contains("wata", ignoreCase = true) -> 1
        else -> 2
    }

    override fun compare(a: PaymentMethod, b: PaymentMethod) =
        rank(a).compareTo(rank(b))
}
