package net.drabevik.turravpn

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import java.io.File
import net.drabevik.turravpn.stubs.StubServers
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command: the host's part of opening the app as a user would. It starts the
 * replacement servers, launches MainActivity (with the deep link of -Dturra.link when given), lets it
 * settle, prints the screen (AppFlow) and its texts, and saves target/start.png.
 * Not part of the normal test run (its name is no test name): mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class StartApp {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun start() {
        StubServers.start()
        val app = TestHost.app
        val launch = Intent(app, MainActivity::class.java)
        System.getProperty("turra.link")?.takeIf { it.isNotBlank() }?.let { launch.setAction(Intent.ACTION_VIEW).setData(Uri.parse(it)) }
        ActivityScenario.launch<MainActivity>(launch).use { scenario ->
            val settleMs = (System.getProperty("turra.settle")?.toLongOrNull() ?: 3) * 1000
            val end = System.currentTimeMillis() + settleMs
            while (System.currentTimeMillis() < end) {
                TestHost.waitFor { true }
                rule.mainClock.advanceTimeBy(100)
                Thread.sleep(50)
            }
            rule.waitForIdle()
            val texts = rule.onAllNodes(SemanticsMatcher("any") { true }, useUnmergedTree = true)
                .fetchSemanticsNodes()
                .flatMap { node ->
                    node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                        listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.let { "[field] ${it.text}" })
                }
            println("== Screen: ${app.repository.flow.value}")
            println("== Texts:")
            texts.forEach { println("   " + it.replace("\n", " / ")) }
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                val out = File("target/start.png")
                out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("== Screenshot: ${out.absolutePath}")
            }
        }
    }
}
