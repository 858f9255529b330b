package net.drabevik.turravpn.core.model

/** A user subscription: source URL plus display metadata. */
data class Subscription(
    val url: String,
    val title: String? = null,
    val supportUrl: String? = null,
    val updateIntervalHours: Int? = null,
    val userInfo: SubscriptionUserInfo? = null,
) {
    /**
     * With no user info there is no expiry, so it counts as active.
     */
    val isActive: Boolean get() = userInfo == null || !userInfo.isExpired
}
