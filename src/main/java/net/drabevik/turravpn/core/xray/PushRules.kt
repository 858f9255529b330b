package net.drabevik.turravpn.core.xray

/**
 * Push delivery (FCM/GCM, Huawei) packages, domains and ports.
 */
object PushRules {

    /** Port range used by push connections. */
    const val ports = "5228-5230"

    /** Push-related app packages. */
    val packages = listOf(
        // Google Play services and shims, commonly used by FCM/GCM delivery.
        "com.google.android.gms",
        "com.google.android.gsf",
        "org.microg.gms",
        "com.google.android.gms.unstable",
        // Huawei push stack.
        "com.huawei.android.pushagent",
        "com.huawei.hms",
        "com.huawei.hwid",
        // VK MAX messenger
        "ru.oneme.app"
    )

    /**
     * Push-related domains, in the same Xray `domain:` rule form as BypassRules.domains. In Xray a
     * `domain:` entry matches the named domain and all its subdomains. Every entry here keeps that
     * prefix, so a new entry needs it too.
     */
    val domains = listOf(
        "domain:mtalk.google.com",
        "domain:mtalk4.google.com",
        "domain:mtalk-staging.google.com",
        "domain:mtalk-dev.google.com",
        "domain:alt1-mtalk.google.com",
        "domain:alt2-mtalk.google.com",
        "domain:alt3-mtalk.google.com",
        "domain:alt4-mtalk.google.com",
        "domain:alt5-mtalk.google.com",
        "domain:alt6-mtalk.google.com",
        "domain:alt7-mtalk.google.com",
        "domain:alt8-mtalk.google.com",
        "domain:android.apis.google.com",
        "domain:android.clients.google.com",
        "domain:device-provisioning.googleapis.com",
        "domain:firebaseinstallations.googleapis.com",
        "domain:fcm.googleapis.com",
        "domain:fcmregistrations.googleapis.com",
        "domain:gcm-http.googleapis.com",
        // VK MAX messenger
        "domain:oneme.ru",
        "domain:one.me",
        "domain:max.ru",
        "domain:api.oneme.ru"
    )
}
