/*
 * Tests the in-app update path against the stub update server without UI. It covers fetching the
 * latest version and downloading the APK with progress. It also covers the launch check, which
 * asks for install permission before opening the installer, and the way the system installer's
 * reported results move AppAutoUpdater's stage. Each test starts from a fresh server seed, and the
 * updater is dismissed afterwards because its stage is shared between tests.
 */
package net.drabevik.turravpn.update

import android.content.Intent
import android.content.pm.PackageInstaller
import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.runTest
import net.drabevik.turravpn.BuildConfig
import net.drabevik.turravpn.TestHost
import net.drabevik.turravpn.core.update.AppAutoUpdater
import net.drabevik.turravpn.core.update.AppUpdateChecker
import net.drabevik.turravpn.core.update.AppUpdateInstaller
import net.drabevik.turravpn.core.update.InstallResultReceiver
import net.drabevik.turravpn.core.update.UpdateStage
import net.drabevik.turravpn.stubs.StubServers
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    private val app get() = TestHost.app

    @Before
    fun setUp() {
        // start() reseeds the data, so version 52 named 1.6.11 and the seeded APK bytes hold for
        // every test.
        StubServers.start()
        TestHost.forgetFileProviderRoots()
    }

    @After
    fun tearDown() = AppAutoUpdater.dismiss()

    @Test
    fun downloadWritesTheApkIntoTheUpdatesFolderWithProgress() = runBlocking {
        // !! fails the test at once if the update server gives no answer.
        val info = AppUpdateChecker.fetchLatest()!!
        assertEquals("1.6.11", info.versionName)
        assertTrue(AppUpdateChecker.isNewer(info, BuildConfig.VERSION_CODE))
        val progress = mutableListOf<Float>()
        // The callback collects every progress value the download reports.
        val apk = AppUpdateInstaller.download(app, info.apkUrl) { progress += it }
        assertEquals(File(AppUpdateInstaller.updatesDir(app), "TurraProxy-update.apk"), apk)
        // The saved file holds exactly the bytes the stub served.
        assertArrayEquals(StubServers.data.apkBytes, apk.readBytes())
        assertTrue(progress.size > 1)
        // A list equal to its sorted copy never decreases. Together with the size check and the
        // last value, this means progress moved forward in several steps and ended at 1.
        assertEquals(progress.sorted(), progress)
        assertEquals(1f, progress.last())
    }

    @Test
    fun launchCheckAsksForPermissionThenDownloadsAndOpensTheInstaller() = runTest {
        AppAutoUpdater.runOnLaunch(app)
        // The cast fails the test if the launch check ended in any other stage; without install
        // permission it has to stop and ask.
        val asked = AppAutoUpdater.stage.value as UpdateStage.NeedsPermission
        assertEquals(52, asked.info.versionCode)

        // Grants permission to request package installs before the updater resumes.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        AppAutoUpdater.resumeAfterPermission(app)
        // No installer answer came within the wait: the plain installer screen is opened.
        assertEquals(UpdateStage.Idle, AppAutoUpdater.stage.value)
        val install = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        // The package reaches the installer through the app's FileProvider authority, not as a raw
        // file path.
        assertEquals("net.drabevik.turravpn.fileprovider", install.data!!.authority)
    }

    @Test
    fun installerFailureIsShownAndACancelGoesBackToIdle() = runTest {
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        AppAutoUpdater.runOnLaunch(app)
        // Delivers to the receiver the broadcast the system installer would send, here a signature
        // conflict with a message.
        InstallResultReceiver().onReceive(app, Intent()
            .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_CONFLICT)
            .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "конфликт подписи"))
        val failed = AppAutoUpdater.stage.value as UpdateStage.Failed
        // The shown message is a fixed prefix followed by the installer's own text.
        assertEquals("Не удалось установить обновление: конфликт подписи", failed.message)
        // The failure keeps the version info found by the launch check.
        assertEquals("1.6.11", failed.info?.versionName)

        // An aborted status, as on a cancel, returns the updater to Idle instead of Failed.
        InstallResultReceiver().onReceive(app, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_ABORTED))
        assertEquals(UpdateStage.Idle, AppAutoUpdater.stage.value)
    }
}
