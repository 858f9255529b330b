package net.drabevik.turravpn.core.xray

/**
 * Default bypass list of RU apps and their domains.
 */
object BypassRules {

    /** App packages to bypass. */
    val packages = listOf(
        // sber
        "ru.sberbankmobile",
        // ozon
        "ru.ozon.app.android",
        // wildberries
        "com.wildberries.ru",
        // tbank
        "com.idamob.tinkoff.android",
        // yandex
        "ru.yandex.music",
        "ru.yandex.mail",
        // vk
        "com.vkontakte.android",
        // VK MAX messenger
        "ru.oneme.app",
        // yandex browsers
        "com.yandex.browser",
        "com.yandex.browser.lite",
        "com.yandex.browser.beta",
        "com.yandex.browser.alpha"
    )

    /** Domains to bypass, in Xray `domain:` rule form. */
    val domains = listOf(
        "domain:sberbank.ru",
        "domain:sber.ru",
        "domain:sberbank.com",
        "domain:sbrf.ru",
        "domain:ozon.ru",
        "domain:ozon.com",
        "domain:wildberries.ru",
        "domain:wb.ru",
        "domain:wildberries.com",
        "domain:wbbasket.ru",
        "domain:wbstatic.net",
        "domain:tinkoff.ru",
        "domain:tbank.ru",
        "domain:tinkoff.com",
        "domain:music.yandex.ru",
        "domain:music.yandex.com",
        "domain:mail.yandex.ru",
        "domain:mail.yandex.com",
        "domain:passport.yandex.ru",
        "domain:yastatic.net",
        "domain:vk.com",
        "domain:vk.ru",
        "domain:vk.me",
        "domain:vkontakte.ru",
        "domain:userapi.com",
        "domain:vkuseraudio.net",
        "domain:vkuserlive.net",
        "domain:oneme.ru",
        "domain:one.me",
        "domain:max.ru"
    )
}
