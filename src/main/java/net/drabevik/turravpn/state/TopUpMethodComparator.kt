package net.drabevik.turravpn.state

import net.drabevik.turravpn.core.cabinet.PaymentMethod

// Orders top-up methods by the rank supplied by SubscriptionManageRepository.pickTopUpMethod
class TopUpMethodComparator(private val topUpRank: (PaymentMethod) -> Int) : Comparator<PaymentMethod> {
    /**
     * Lower rank sorts first; topUpRank is called for both methods on every comparison.
     */
    override fun compare(a: PaymentMethod, b: PaymentMethod) =
        topUpRank(a).compareTo(topUpRank(b))
}
