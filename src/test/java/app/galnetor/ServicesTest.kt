package app.galnetor

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.hasScrollAction
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pcserver.PcServer

/** Services start/stop and the game console, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class ServicesTest {
    init { PcServer.reset() }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private fun waitFor(text: String) = rule.waitUntil(60_000) { rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    private fun openConsole() {
        rule.onNode(hasSetTextAction() and hasText("Contraseña")).performTextReplacement("admin-password-1")
        rule.onNodeWithText("Entrar").performScrollTo().performClick()
        waitFor("Sesión iniciada") // the overview with its services is in
        rule.onNode(hasScrollAction()).performScrollToNode(hasText("Consola"))
        rule.onNodeWithText("Consola").performClick()
        waitFor("Órdenes permitidas: list")
    }

    @Test
    fun startServiceAndSendAllowedAndRefusedCommands() {
        openConsole()
        rule.onNodeWithText("Cerrar").performClick()
        rule.onNode(hasScrollAction()).performScrollToNode(hasText("Iniciar"))
        rule.onAllNodes(hasText("Iniciar"))[0].performClick()
        waitFor("En ejecución")
        rule.onNodeWithText("Consola").performClick()
        waitFor("Servicio iniciado")
        rule.onNode(hasSetTextAction() and hasText("Orden")).performTextReplacement("list")
        rule.onNodeWithText("Enviar").performClick()
        waitFor("Orden enviada")
        rule.onNode(hasSetTextAction()).performTextReplacement("op intruso")
        rule.onNodeWithText("Enviar").performClick()
        waitFor("Orden no permitida")
        rule.onNode(hasSetTextAction() and hasText("op intruso")).assertExists()
    }

    @Test
    fun commandsAreDisabledWhileTheGameIsStopped() {
        openConsole()
        waitFor("Inicia el juego y activa consoleEnabled")
        rule.onAllNodes(hasSetTextAction()).assertCountEquals(0)
        rule.onNodeWithText("Enviar").assertIsNotEnabled()
    }
}
