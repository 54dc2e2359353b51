/*
 * Covers the account-security screen, biometric login, the inbox where the phone approves another
 * client's access, and login approved from another session. Helpers drive MainActivity's Compose
 * nodes by their text. other sends requests to PcServer over plain HTTP as that second client,
 * with a token when it acts as a logged-in admin. pollUntil moves the test clock forward so the
 * app's polling runs while the test waits. local, remote and remoteHttps reach one server under
 * different names, so tests can hit the rules that depend on this-device versus remote host and
 * HTTP versus HTTPS.
 */
package app.galnetor

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import device.ShadowBiometricSensor
import io.ktor.http.HttpMethod
import java.security.KeyStore
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pcserver.PcServer

/** Account security, biometric login with the approval inbox, and login by approval through MainActivity against the PC-server stand-in; a second client talks to it over HTTP. */
@RunWith(RobolectricTestRunner::class)
class SecurityJobsTest {
    init { PcServer.reset() }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    // As on a device, where WorkManager's start-up initialiser has run (logout cancels the archiving work).

    private fun shown(text: String) = rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    private fun waitFor(text: String) = rule.waitUntil(15_000) { shown(text) }
    /** Lets the app's polls (every 2 or 3 s) run until [text] shows. */
    private fun pollUntil(text: String) = rule.waitUntil(30_000) { shown(text).also { if (!it) rule.mainClock.advanceTimeBy(2_000) } }
    /**
     * index picks among fields with the same label. For example, 1 takes the second Contraseña
     * actual field.
     */
    private fun type(label: String, value: String, index: Int = 0) = rule.onAllNodes(hasSetTextAction() and hasText(label))[index].performTextReplacement(value)
    /**
     * Scrolling is attempted but its failure is ignored, for buttons outside any scrollable
     * container.
     */
    private fun click(text: String) = rule.onNode(hasText(text) and hasClickAction()).apply { runCatching { performScrollTo() } }.performClick()

    /**
     * With no body the request is a GET, and with one it is a POST.
     */
    private fun other(route: String, body: JsonObject? = null, token: String = "") =
        runBlocking { AccountApi(PcServer.httpUrl, token).request(route, if (body == null) HttpMethod.Get else HttpMethod.Post, body) }
    /**
     * Logs in a separate admin session and returns its token. That session plays the phone's side
     * in approvals.
     */
    private fun otherSession() = other("/api/login", buildJsonObject { put("username", "admin"); put("password", "admin-password-1") }).jsonObject["token"]!!.jsonPrimitive.content
    private fun pending(token: String) = other("/api/access/pending", token = token).jsonArray
    private fun ask(client: String) = other("/api/access/start", buildJsonObject { put("username", "admin"); put("clientName", client) }).jsonObject
    /**
     * Returns only the request's state text, such as approved or denied.
     */
    private fun poll(ticket: JsonObject) = other("/api/access/${ticket["id"]!!.jsonPrimitive.content}/poll",
        buildJsonObject { put("pollSecret", ticket["pollSecret"]!!.jsonPrimitive.content) }).jsonObject["state"]!!.jsonPrimitive.content

    // The stand-in's addresses by the names the app sees: this machine, or a remote host (galnetor-pc.lan).
    private val local = PcServer.httpUrl.replace("127.0.0.1", "localhost")
    private val remote = PcServer.httpUrl.replace("127.0.0.1", "galnetor-pc.lan")
    private val remoteHttps = PcServer.httpsUrl.replace("localhost", "galnetor-pc.lan")

    private fun login(address: String = local, password: String = "admin-password-1") {
        type("Dirección del PC", address)
        type("Contraseña", password)
        click("Entrar")
        waitFor("Sesión iniciada") // the overview is in: the admin tab no longer moves the bar
    }

    /**
     * Links the phone's biometric key from the account tab using the current password. done is the
     * expected message, which is success by default.
     */
    private fun linkPhone(done: String = "Biometría vinculada de forma segura.") {
        click("Cuenta")
        waitFor("Biometría del teléfono")
        type("Contraseña actual", "admin-password-1")
        click("Vincular biometría")
        waitFor(done)
    }

    @Test
    fun accountSecurityLinksListsRevokesAndChangesPassword() {
        // Linking is allowed over HTTPS to a remote name. The linked device's row then shows
        // robolectric.
        login(remoteHttps)
        linkPhone()
        waitFor("robolectric")
        click("Revocar")
        waitFor("No hay dispositivos vinculados")
        // Index 1 is the Contraseña actual field of the change-password form.
        type("Contraseña actual", "admin-password-1", 1)
        type("Nueva contraseña", "new-password-12")
        type("Confirmar nueva contraseña", "new-password-12")
        click("Cambiar contraseña")
        waitFor("Contraseña cambiada. Inicia sesión otra vez.")
        // Changing the password ends the session, and logging in again with the new one must work.
        login(password = "new-password-12")
    }

    @Test
    fun biometricLoginAndApprovalInbox() {
        login()
        linkPhone()
        click("Salir")
        // After logout, the linked key offers biometric login.
        waitFor("Entrar con biometría")
        click("Entrar con biometría")
        waitFor("Mi cuota en el PC")
        click("Cuenta")
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("GalneTor · VPN integrada")) // the inbox is still asking
        // A second client asks for access. The inbox shows its check code once a poll has run.
        val approved = ask("PC de prueba")
        pollUntil("Comprobación: ${approved["displayCode"]!!.jsonPrimitive.content}")
        click("Mostrar código de autorización")
        // The one-time code revealed on the phone must equal the one the server lists for the
        // pending request.
        waitFor("Código: ${pending(otherSession()).single().jsonObject["oneTimeCode"]!!.jsonPrimitive.content}")
        click("Aprobar con biometría")
        waitFor("Acceso autorizado con biometría segura")
        assertEquals("approved", poll(approved))
        val denied = ask("Otro PC")
        pollUntil("Otro PC")
        click("Rechazar")
        waitFor("Solicitud rechazada")
        assertEquals("denied", poll(denied))
    }

    @Test
    fun loginByPhoneApprovalWithDenialCancelAndCode() {
        val phone = otherSession()
        type("Dirección del PC", local)
        fun request(): JsonObject {
            click("Entrar con aprobación desde el teléfono")
            waitFor("Número de comprobación")
            return pending(phone).single().jsonObject.also { waitFor("Número de comprobación: ${it["displayCode"]!!.jsonPrimitive.content}") }
        }
        // The other session denies the request, and the app learns of it only by polling.
        other("/api/access/${request()["id"]!!.jsonPrimitive.content}/deny", JsonObject(emptyMap()), phone)
        pollUntil("El teléfono rechazó el acceso")
        request()
        click("Cancelar")
        // Cancel must remove the request on the server as well as from the screen.
        rule.waitUntil(15_000) { pending(phone).isEmpty() && !shown("Número de comprobación") }
        val old = request()
        click("Generar código nuevo")
        // The new request is the one whose id differs from the old one.
        fun fresh() = pending(phone).singleOrNull()?.jsonObject?.takeIf { it["id"] != old["id"] }
        rule.waitUntil(15_000) { fresh() != null }
        val new = fresh()!!
        waitFor("Número de comprobación: ${new["displayCode"]!!.jsonPrimitive.content}")
        // Typing the one-time code finishes the login without the other session approving.
        type("Código de comprobación", new["oneTimeCode"]!!.jsonPrimitive.content)
        click("Comprobar código")
        pollUntil("Mi cuota en el PC")
    }

    @Test
    fun approvalsNeedHttpsOrLocalhost() {
        // A request is already pending before login, so the inbox would show it if approvals were
        // allowed here.
        ask("PC de prueba")
        login(remote)
        // Over plain HTTP to a remote host, linking is refused with the HTTPS message.
        linkPhone("Configura HTTPS en tu PC para usar biometría o códigos de acceso.")
        assertFalse(shown("PC de prueba"))
        // calls stays 0, so the biometric sensor was never used.
        assertEquals(0, ShadowBiometricSensor.calls)
    }

    @Test
    fun wrongSignatureAndExpiredTicketAreRefused() {
        login()
        linkPhone()
        click("Salir")
        waitFor("Entrar con biometría")
        // Another key under this phone's alias: its signatures do not match the linked public key.
        val alias = alias(local, PcServer.serverId, "admin")
        KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.deleteEntry(alias)
        publicKey(alias)
        click("Entrar con biometría")
        waitFor("La firma biométrica no es válida")
        val phone = otherSession()
        // The failed biometric login must leave no request pending.
        rule.waitUntil(15_000) { pending(phone).isEmpty() }
        click("Entrar con aprobación desde el teléfono")
        // No one answers this request, and the test waits until the app reports it expired.
        pollUntil("La solicitud caducó")
    }
}
