/*
 * Drives MainActivity under Robolectric through the ways a phone connects to the PC server:
 * scanning or pasting a connection QR, registering a phone with an invitation that the admin
 * approves or rejects, and the admin's own connection QR and address settings. Small helpers find
 * Compose nodes by their visible text, then type into them, click them or wait for them. adminApi,
 * invitation and the AccountApi calls act as a second client on PcServer, reading pending requests
 * and settling them. qr builds a payload with QrProtocol.encode from PcServer's identity and HTTPS
 * address, adding an invitation's secret and expiry when given one. The last test checks
 * QrProtocol's accept and refuse rules without the UI.
 */
package app.galnetor

import android.app.Activity
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.google.zxing.client.android.Intents
import com.google.zxing.qrcode.decoder.Decoder
import io.ktor.http.HttpMethod
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import pcserver.PcServer

/** QR connection, phone registration and approval, the connection QR for phones; QrProtocol's rules. */
@RunWith(RobolectricTestRunner::class)
class ConnectionQrTest {
    /**
     * Runs when each test instance is built, before the rule launches the activity, so each test
     * starts from PcServer's reset state.
     */
    init { PcServer.reset() }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Waits up to 15 seconds for any node whose text contains the given text. Substring matching
     * lets a caller wait on part of a longer label, such as the HTTPS address inside a server row.
     */
    private fun waitFor(text: String) = rule.waitUntil(15_000) { rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }
    /**
     * Finds the editable field by its label, scrolls it into view and replaces its whole content,
     * so repeated calls never append.
     */
    private fun type(label: String, value: String) = rule.onNode(hasSetTextAction() and hasText(label)).performScrollTo().performTextReplacement(value)
    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()
    private val https get() = PcServer.httpsUrl
    /**
     * A missing key fails at once with a NullPointerException, which fails the test at that point.
     */
    private fun JsonObject.text(key: String) = get(key)!!.jsonPrimitive.content
    /**
     * Logs in as admin over plain HTTP and returns a client that carries the session token, so
     * later calls act with admin rights.
     */
    private fun adminApi() = runBlocking {
        val login = AccountApi(PcServer.httpUrl).request("/api/login", HttpMethod.Post, buildJsonObject { put("username", "admin"); put("password", "admin-password-1") })
        AccountApi(PcServer.httpUrl, login.jsonObject.text("token"))
    }
    /**
     * Each call asks the server for a new invitation, whose secret and expiresAt are then fed to
     * qr.
     */
    private fun invitation(api: AccountApi) = runBlocking { api.request("/api/pairing/invitation", HttpMethod.Post).jsonObject }
    /**
     * With no invitation the secret is empty and the expiry is 0. qrProtocolRules shows that
     * decode accepts this pair as a plain connection code but refuses a secret with expiry 0.
     */
    private fun qr(invitation: JsonObject? = null) = QrProtocol.encode(QrServer(PcServer.serverId, "GalneTor PC", https,
        invitation?.get("secret")?.jsonPrimitive?.content.orEmpty(), invitation?.get("expiresAt")?.jsonPrimitive?.long ?: 0))
    /**
     * Passing null leaves the address field as it is, for when a chosen server has already filled
     * it. The quota card appearing shows the session opened.
     */
    private fun login(address: String? = PcServer.httpUrl) {
        address?.let { type("Dirección del PC", it) }
        type("Contraseña", "admin-password-1"); click("Entrar")
        waitFor("Mi cuota en el PC")
    }

    @Test
    fun scannedQrSelectsServerAndIsRemembered() {
        // The shadow activity records activities started for a result, so the camera launch can be
        // read and answered without a scanner.
        val camera = shadowOf(rule.activity)
        click("Escanear cámara")
        val started = camera.nextStartedActivityForResult
        assertEquals(VaultQrCaptureActivity::class.java.name, started.intent.component!!.className)
        // Answers the capture activity on the UI thread with a scan result holding the QR text, in
        // the form a scanner returns it.
        rule.runOnUiThread { camera.receiveResult(started.intent, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, qr())) }
        // The scanned QR only opens a confirmation. The server's address shows once it is
        // confirmed.
        rule.onNodeWithText("Conectar").performClick()
        waitFor(https)
        click("Introducir texto de respaldo")
        // A JSON code of another type must be refused, and the server chosen before must stay
        // shown.
        type("Código del servidor", "{\"type\":\"otro\"}"); click("Validar código")
        waitFor("QR inválido")
        rule.onNodeWithText(https).assertExists()
        // Recreating the activity checks that the scanned server was kept. It is listed as a row
        // with its name, the first eight characters of its id, and its address.
        rule.activityRule.scenario.recreate()
        click("Introducir texto de respaldo")
        click("GalneTor PC · ${PcServer.serverId.take(8)}\n$https")
        // Choosing the remembered row asks again. After confirming, the address is already filled,
        // so login types only the password.
        waitFor("¿Conectar con GalneTor PC?")
        rule.onNodeWithText("Conectar").performClick()
        login(address = null)
    }

    @Test
    fun invitedPhoneIsDeniedThenApproved() {
        val admin = adminApi()
        // Each registration pastes a fresh invitation QR, names the account and generates a code.
        // The code on the phone must equal the displayCode the admin sees. single() requires
        // exactly one pending request, so the first one must be settled before the second begins.
        fun register(name: String): String {
            type("Código del servidor", qr(invitation(admin))); click("Validar código")
            rule.onNodeWithText("Conectar").performClick()
            type("Nombre de cuenta", name); click("Generar código")
            waitFor("Comprueba este código en el PC")
            val pending = runBlocking { admin.request("/api/pairing/pending").jsonArray.single().jsonObject }
            rule.onNodeWithText(pending.text("displayCode")).assertExists()
            return pending.text("id")
        }
        click("Introducir texto de respaldo")
        // The phone learns of the rejection with no tap, and the same screen can start the next
        // registration.
        runBlocking { admin.request("/api/pairing/${register("ana")}/reject", HttpMethod.Post) }
        waitFor("El PC rechazó esta solicitud")
        // The approval carries a quota in MB. The phone then opens the new account's session and
        // greets it by name.
        runBlocking { admin.request("/api/pairing/${register("bea")}/approve", HttpMethod.Post, buildJsonObject { put("quotaMb", 50) }) }
        waitFor("Hola, bea")
    }

    @Test
    fun adminApprovesPhoneWithQuotaAndRejectsAnother() {
        val admin = adminApi()
        // Both registrations go straight to the HTTPS API, each with its own invitation secret.
        // The returned objects hold the id, displayCode and pollSecret used below.
        val phones = listOf("ana", "bea").map { name ->
            runBlocking { AccountApi(https).requestRegistration(name, "Teléfono de $name", invitation(admin).text("secret")) }
        }
        // Polls one request with its pollSecret, as the phone would, and returns the server's
        // state or session for it.
        fun poll(phone: JsonObject) = runBlocking {
            AccountApi(https).request("/api/pairing/${phone.text("id")}/poll", HttpMethod.Post, buildJsonObject { put("pollSecret", phone["pollSecret"]!!) }).jsonObject
        }
        login()
        waitFor("Admin")
        rule.onNodeWithText("Admin").performClick()
        waitFor("Teléfono de ana · cuenta ana")
        rule.onNodeWithText(phones[1].text("displayCode")).assertExists()
        // Sets the MB granted by the next approval. 20 MB is stored as 20 shl 20 = 20,971,520
        // bytes, as checked below.
        type("Cuota", "20")
        // Index 0 is ana's row. Her poll is read only after her row has left the list.
        rule.onAllNodesWithText("Aprobar")[0].performScrollTo().performClick()
        rule.waitUntil(15_000) { rule.onAllNodesWithText("Teléfono de ana · cuenta ana").fetchSemanticsNodes().isEmpty() }
        assertEquals("ana", poll(phones[0])["session"]!!.jsonObject.text("username"))
        assertEquals(20L shl 20, PcServer.store.users.single { it.name == "ana" }.quotaBytes)
        // With ana gone, bea's Rechazar is the only one left, so the plain text lookup finds a
        // single node. The section heading vanishing shows the list is empty.
        click("Rechazar")
        rule.waitUntil(15_000) { rule.onAllNodesWithText("Teléfonos por vincular").fetchSemanticsNodes().isEmpty() }
        assertEquals("denied", poll(phones[1]).text("state"))
    }

    @Test
    fun adminConnectionQrAndSettings() {
        login()
        waitFor("Admin")
        rule.onNodeWithText("Admin").performClick()
        // The wait is on the invitation key inside the shown JSON, so the connection QR already
        // carries an invitation.
        waitFor("\"invitation\"")
        // Returns the exact text of the one node showing a galnetor-connect payload. single()
        // fails if the payload is shown twice or not at all.
        fun shown() = rule.onAllNodes(hasText("{\"type\":\"galnetor-connect\"", substring = true)).fetchSemanticsNodes().single().config[SemanticsProperties.Text].single().text
        val server = QrProtocol.decode(shown())
        assertEquals(listOf(PcServer.serverId, "GalneTor PC", https), listOf(server.id, server.name, server.address))
        // The invitation read from the shown QR must be accepted for a registration.
        runBlocking { AccountApi(https).requestRegistration("ana", "Teléfono", server.invitation) }
        // The matrix is cut by 4 rows and 4 columns on each side before ZXing's Decoder reads it.
        // The decoded text must equal the shown payload, so the drawn code and the text agree.
        val matrix = qrMatrix(shown()).drop(4).dropLast(4).map { it.copyOfRange(4, it.size - 4) }.toTypedArray()
        assertEquals(shown(), Decoder().decode(matrix).text)
        type("Nombre del servidor", "Casa")
        type("Dirección HTTPS externa opcional", "https://vault.example.org")
        click("Guardar dirección y actualizar QR")
        waitFor("\"name\":\"Casa\"")
        assertEquals("https://vault.example.org", PcServer.store.publicAddress)
        // Only the name changes in the decoded QR. The address stays PcServer's HTTPS one and the
        // invitation is unchanged, even though the store now holds the external address.
        assertEquals(server.copy(name = "Casa"), QrProtocol.decode(shown()))
    }

    @Test
    fun qrProtocolRules() {
        val web = "https://vault.example.org"
        // Encodes, then decodes, one server and returns decode's refusal message, or null if it is
        // accepted. The defaults give a valid id, no secret and expiry 0.
        fun refusal(address: String, invitation: String = "", expiresAt: Long = 0, id: String = "0f8fad5b-d9cb-469f-a165-70867728950e") =
            runCatching { QrProtocol.decode(QrProtocol.encode(QrServer(id, "PC", address, invitation, expiresAt))) }.exceptionOrNull()?.message
        // Plain HTTP is accepted in the 192.168, 10 and 172.16 private ranges. A public name is
        // accepted over HTTPS.
        listOf("http://192.168.1.20:8765", "http://10.0.0.5", "http://172.16.4.1:8765", web).forEach { assertNull(it, refusal(it)) }
        listOf("http://8.8.8.8:8765", "http://172.32.0.1", "http://galnetor-pc.lan:8765").forEach { assertEquals("Fuera de red privada utiliza HTTPS con certificado válido", refusal(it)) }
        // Loopback is refused even over HTTPS, whether written as a name, IPv4 or IPv6.
        listOf("https://localhost:8766", "https://127.0.0.1", "https://[::1]:8766").forEach { assertEquals("No uses direcciones de este mismo dispositivo", refusal(it)) }
        // A text of 1,801 characters is refused for its size alone, even when it is only spaces.
        assertEquals("Código QR demasiado grande", runCatching { QrProtocol.decode(" ".repeat(1_801)) }.exceptionOrNull()?.message)
        val secret = "0123456789abcdef0123456789abcdef"
        // A 32-character lowercase hex secret with an expiry ten minutes ahead is accepted.
        assertNull(refusal(web, secret, System.currentTimeMillis() + 600_000))
        // A secret with expiry 0 is refused, and so is an uppercase secret with expiry 1.
        assertEquals(listOf("Invitación QR inválida", "Invitación QR inválida"), listOf(refusal(web, secret, 0), refusal(web, secret.uppercase(), 1)))
        // The id pc-1 is refused, while the default id is accepted.
        assertEquals("Identidad QR inválida", refusal(web, id = "pc-1"))
    }
}
