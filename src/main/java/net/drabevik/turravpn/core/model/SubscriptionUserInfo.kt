package net.drabevik.turravpn.core.model

/**
 * Traffic quota and expiry reported by a subscription provider.
 * [expireUnix] is seconds since epoch.
 */
data class SubscriptionUserInfo(
    val upload: Long = 0,
    val download: Long = 0,
    val total: Long = 0,
    val expireUnix: Long? = null,
) {
    val used: Long get() = upload + download

    val expiresAtMillis: Long? get() = expireUnix?.let { it * 1000 }

    /** Whole days left until expiry, or null when the provider reports no expiry. */
    val daysLeft: Int?
        get() {
            val expiresAt = expiresAtMillis ?: return null
            val left = expiresAt - System.currentTimeMillis()
            // Partial days round up: 25 hours left gives 2, and past expiry gives 0.
            return if (left <= 0) 0 else Math.ceil(left / 86_400_000.0).toInt()
        }

    /**
     * A zero total is treated as no quota and yields 0.0; overuse is clamped to 1.0.
     */
    val usedFraction: Double
        get() = if (total > 0) (used.toDouble() / total).coerceIn(0.0, 1.0) else 0.0

    val isExpired: Boolean
        get() = expiresAtMillis?.let { it < System.currentTimeMillis() } ?: false
}
