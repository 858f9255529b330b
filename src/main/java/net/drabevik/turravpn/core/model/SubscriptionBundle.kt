package net.drabevik.turravpn.core.model

/** A subscription together with its raw config and the servers parsed from it. */
data class SubscriptionBundle(
    val subscription: Subscription,
    val rawConfig: String,
    val servers: List<Server>,
)
