/*
 * Compares by the given comparator and breaks ties with displayName.
 */
package net.drabevik.turravpn.state

import kotlin.comparisons.compareValues
import net.drabevik.turravpn.core.cabinet.PaymentMethod

class PaymentMethodThenByComparator(private val thenBy: Comparator<PaymentMethod>) : Comparator<PaymentMethod> {
    override fun compare(a: PaymentMethod, b: PaymentMethod): Int {
        val r = thenBy.compare(a, b)
        // Two Wata ids under PaymentMethodComparator tie at rank 1, so displayName decides.
        return if (r != 0) r
        else compareValues(a.displayName, b.displayName)
    }
}
