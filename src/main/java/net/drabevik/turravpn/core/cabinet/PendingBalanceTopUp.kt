package net.drabevik.turravpn.core.cabinet

/** Контекст активной попытки пополнения баланса. */
data class PendingBalanceTopUp(
    val amountKopeks: Int,
    val previousBalance: Int,
)
