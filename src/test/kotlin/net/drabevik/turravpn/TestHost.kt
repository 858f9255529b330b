package net.drabevik.turravpn

import android.app.Service
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/**
 * The part of Android that Robolectric leaves to the test: services the app starts get their
 * onStartCommand (one live instance per class, as the system keeps), and background work is waited for.
 */
object TestHost {
    val app: TurraVpnApp get() = ApplicationProvider.getApplicationContext()

    private var owner: TurraVpnApp? = null
    private val running = mutableMapOf<String, ServiceController<out Service>>()
    private var startId = 0

    /** FileProvider keeps its roots per process; each test here is a new data folder in the same JVM. */
    fun forgetFileProviderRoots() {
        (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    /** Delivers every intent passed to startService / startForegroundService so far. */
    fun runStartedServices() {
        if (owner !== app) { running.clear(); owner = app }
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            @Suppress("UNCHECKED_CAST")
            val cls = Class.forName(intent.component!!.className) as Class<Service>
            val controller = running.getOrPut(cls.name) { Robolectric.buildService(cls, intent).create() }
            controller.withIntent(intent).startCommand(0, ++startId)
            if (shadowOf(controller.get()).isStoppedBySelf) {
                controller.destroy()
                running.remove(cls.name)
            }
        }
    }

    /** Runs the main looper and the started services until [done] holds (the app works on Dispatchers.IO). */
    fun waitFor(what: String = "condition", timeoutMs: Long = 15_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            runStartedServices()
            if (done()) return
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            Thread.sleep(20)
        }
    }
}
