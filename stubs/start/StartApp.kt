// The start command (README): Android's host here is Robolectric. Starts the PC-server stand-in on
// this machine, then MainActivity, whose default server string points at it; prints the texts of
// the first screen and saves a screenshot to target/start.png. Not a test: run it with -Dtest=StartApp.
package start

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import app.galnetor.MainActivity
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import pcserver.PcServer

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    init { PcServer.ensureStarted() }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        rule.waitForIdle()
        println("GalneTor PC stand-in: ${PcServer.httpUrl}")
        rule.onAllNodes(SemanticsMatcher("text") { true }, useUnmergedTree = true).fetchSemanticsNodes().forEach { node ->
            (node.config.getOrNull(SemanticsProperties.EditableText)?.let { listOf(it) }.orEmpty() +
                node.config.getOrNull(SemanticsProperties.Text).orEmpty()).forEach { println("| ${it.text}") }
        }
        val shot = File("target/start.png")
        shot.outputStream().use { rule.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${shot.absolutePath}")
    }
}
