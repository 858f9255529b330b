package net.drabevik.turravpn.core.cabinet

/** Ошибка запроса к API кабинета. */
class CabinetApiException(message: String, val status: Int = 0) : Exception(message)
