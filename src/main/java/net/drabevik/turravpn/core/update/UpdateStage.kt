package net.drabevik.turravpn.core.update

/** Where the in-app update stands; [UpdateOverlay][net.drabevik.turravpn.ui.components.UpdateOverlay] shows each stage. */
sealed class UpdateStage {
    data object Idle : UpdateStage()
    data class NeedsPermission(val info: AppUpdateInfo) : UpdateStage()
    data class Downloading(val info: AppUpdateInfo, val progress: Float) : UpdateStage()
    data class Installing(val info: AppUpdateInfo) : UpdateStage()
    data class Failed(val message: String, val info: AppUpdateInfo?) : UpdateStage()
}
