package net.drabevik.turravpn.ui.screens

/** Snapshot of the traffic counters + sparkline series. */
internal class TrafficState(
    val elapsedSec: Long,
    val download: Long,
    val upload: Long,
    val downSeries: List<Long>,
    val upSeries: List<Long>,
)
