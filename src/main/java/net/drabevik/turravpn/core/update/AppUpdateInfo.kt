/*
 * Holds an update's version name, integer code, APK URL, and notes (null unless given).
 */
package net.drabevik.turravpn.core.update

data class AppUpdateInfo(
    val versionName: String,
    val versionCode: Int,
    val apkUrl: String,
    val notes: String? = null,
)
