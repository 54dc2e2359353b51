package app.galnetor

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.getUnclippedBoundsInRoot
import androidx.compose.ui.unit.dp
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import app.galnetor.storage.VaultSettings
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import io.ktor.http.HttpMethod
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pcserver.PcServer

/** Start, server check, password login, saved session and logout through MainActivity against the PC-server stand-in. */
@RunWith(RobolectricTestRunner::class)
class SessionJobsTest {
    init { PcServer.reset() }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private fun waitFor(text: String) = rule.waitUntil(60_000) { rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    private fun type(label: String, value: String) = rule.onNode(hasSetTextAction() and hasText(label)).performTextReplacement(value)

    private fun login(password: String) {
        type("Contraseña", password)
        rule.onNodeWithText("Entrar").performScrollTo().performClick()
    }

    @Test
    fun startShowsLoginWithDefaultServerAndUser() {
        assertTrue(rule.onNodeWithText("GalneTor").getUnclippedBoundsInRoot().top > 140.dp) // below the welcome banner
        rule.onNodeWithText("http://localhost:8765").assertIsDisplayed()
        rule.onNodeWithText("admin").assertIsDisplayed()
        rule.onNodeWithText("Entrar").performScrollTo().assertIsDisplayed()
    }

    @Test
    fun checkServerAcceptsGalneTorAndRefusesAnotherServer() {
        rule.onNodeWithText("Comprobar").performScrollTo().performClick()
        waitFor("Servidor GalneTor accesible")
        val other = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        other.createContext("/") { it.sendResponseHeaders(200, 2); it.responseBody.use { body -> body.write("{}".toByteArray()) } }
        other.start()
        try {
            type("Dirección del PC", "http://localhost:${other.address.port}")
            rule.onNodeWithText("Comprobar").performScrollTo().performClick()
            waitFor("Esta dirección no corresponde a GalneTor")
        } finally {
            other.stop(0)
        }
    }

    @Test
    fun passwordLoginShowsOverviewAndWrongPasswordStaysOnLogin() {
        // Typed by hand, the address is half-written on the way: the login screen stays.
        rule.onNode(hasSetTextAction() and hasText("Dirección del PC")).performTextClearance()
        PcServer.httpUrl.forEach { rule.onNode(hasSetTextAction() and hasText("Dirección del PC")).performTextInput("$it") }
        login("wrong-password")
        rule.waitUntil(60_000) { rule.onAllNodes(hasText("Contraseña")).fetchSemanticsNodes().isNotEmpty() && rule.onAllNodes(hasText("Usuario o contraseña incorrectos")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Entrar").performScrollTo().assertIsDisplayed()
        login("admin-password-1")
        waitFor("Mi cuota en el PC")
        waitFor("1024.0 GB")
    }

    @Test
    fun savedSessionIsRestoredAndLogoutRevokesIt() {
        login("admin-password-1")
        waitFor("Mi cuota en el PC")
        rule.waitUntil(60_000) { VaultSettings(rule.activity).connection() != null }
        val saved = VaultSettings(rule.activity).connection()
        rule.activityRule.scenario.recreate()
        waitFor("Conexión restablecida")
        rule.onNodeWithText("Salir").performClick()
        waitFor("Entrar")
        rule.waitUntil(60_000) { VaultSettings(rule.activity).connection() == null }
        val refused = runCatching { runBlocking { request(mutableStateOf(PcServer.httpUrl), mutableStateOf(saved!!.serverId), mutableStateOf(saved.token), "/api/overview") } }
        assertEquals(401, (refused.exceptionOrNull() as AccountApiError).status)
    }

    @Test
    fun requestsCheckServerIdentityTokenAndErrorBodies() = runBlocking {
        val address = mutableStateOf(PcServer.httpUrl)
        val moved = runCatching { request(address, mutableStateOf("00000000-0000-0000-0000-000000000000"), mutableStateOf(null), "/api/health") }
        assertEquals("El ID del servidor cambió. Vuelve a enlazar tu PC.", moved.exceptionOrNull()?.message)
        val anonymous = runCatching { request(address, mutableStateOf(PcServer.serverId), mutableStateOf(null), "/api/overview") }
        assertEquals(401, (anonymous.exceptionOrNull() as AccountApiError).status)
        val login = request(address, mutableStateOf(null), mutableStateOf(null), "/api/login", HttpMethod.Post, buildJsonObject { put("username", "admin"); put("password", "admin-password-1") })
        val token = login.jsonObject["token"]!!.jsonPrimitive.content
        val overview = request(address, mutableStateOf(PcServer.serverId), mutableStateOf(token), "/api/overview").jsonObject
        assertEquals("admin", overview["username"]!!.jsonPrimitive.content)
        assertTrue(runCatching { AccountApi("${PcServer.httpUrl}/api") }.isFailure)
    }
}
