package net.drabevik.turravpn.core.subscription

import net.drabevik.turravpn.core.model.SubscriptionBundle

interface SubscriptionService {
    /** Fetch + parse a subscription from a URL or short code. */
    suspend fun fetch(urlOrCode: String): SubscriptionBundle
}
