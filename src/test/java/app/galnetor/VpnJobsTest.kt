package app.galnetor

import android.app.Activity
import android.net.VpnService
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.wireguard.crypto.Key
import com.wireguard.crypto.KeyPair
import device.ShadowGoBackend
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowVpnService
import pcserver.PcServer

/** The VPN through MainActivity against the stand-ins: coordinator (stubs/pcserver), GoBackend (stubs/device). */
@RunWith(RobolectricTestRunner::class)
class VpnJobsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val coordinator = "https://galnetor-pc.lan:8766"

    init {
        PcServer.reset()
        // AndroidNativeVpn and VaultVpnService.started outlive a test: no tunnel, service or profile.
        runBlocking { AndroidNativeVpn.disconnect(app) }
        Robolectric.buildService(VaultVpnService::class.java).create().destroy()
        AndroidNativeVpn.profile = null
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private fun shown(text: String) = rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    private fun waitFor(text: String) = rule.waitUntil(60_000) { shown(text) }
    private fun type(label: String, value: String) = rule.onNode(hasSetTextAction() and hasText(label)).performTextReplacement(value)
    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()
    private fun enrolled() = runBlocking { AndroidNativeVpn.enroll(app, coordinator, PcServer.vpnInvitation(), "Tel") }

    private fun openAccount() {
        type("Contraseña", "admin-password-1")
        rule.onNodeWithText("Entrar").performScrollTo().performClick()
        waitFor("Sesión iniciada como admin") // loaded: the tab bar moves no more
        rule.onNodeWithText("Cuenta").performClick()
        waitFor("GalneTor · VPN integrada")
    }

    /** The system runs the service the app asked for; the tunnel comes up (a stats poll may follow at once). */
    private fun serviceStartsAndTunnelComesUp() {
        rule.waitUntil(60_000) { shadowOf(app).peekNextStartedService() != null }
        val intent = shadowOf(app).nextStartedService
        assertEquals(VaultVpnService::class.java.name, intent.component!!.className)
        Robolectric.buildService(VaultVpnService::class.java, intent).create().startCommand(0, 1)
        rule.waitUntil(60_000) { shown("Túnel iniciado; esperando intercambio") || shown("VPN conectada con el servidor") }
    }

    @Test
    fun enrolPairsWithTheCoordinatorAndKeepsTheIdentityEncrypted() {
        openAccount()
        click("Emparejar este dispositivo")
        type("Coordinador (vpn.tu-dominio.example)", "$coordinator/") // a bare origin may end in /
        type("Nombre del dispositivo", "Mi teléfono")
        type("Código de invitación", "vpn-" + "A".repeat(32))
        click("Emparejar")
        waitFor("Invitación no válida")
        rule.onNodeWithText("Invitación no válida").assertIsDisplayed() // the tab is scrolled to the form: messages stay in view
        type("Código de invitación", PcServer.vpnInvitation())
        click("Emparejar")
        waitFor("Emparejado de forma segura")
        waitFor("Mi dirección VPN: 10.77.0.2")
        val identity = VpnSecrets(app).load("identity")!!
        val peer = PcServer.store.peers.single()
        assertEquals("Mi teléfono", peer.name)
        assertEquals(KeyPair(Key.fromBase64(identity)).publicKey.toBase64(), peer.publicKey)
        assertFalse(app.getSharedPreferences("galnetor-vpn", 0).all.values.any { identity in it.toString() })
        // enrolling again keeps the identity: the coordinator knows the peer
        enrolled()
        assertEquals("10.77.0.2", AndroidNativeVpn.profile!!.address)
        assertEquals(identity, VpnSecrets(app).load("identity"))
        assertEquals(1, PcServer.store.peers.size)
    }

    @Test
    fun newActivityLoadsTheSavedProfile() {
        enrolled()
        AndroidNativeVpn.profile = null // as in a new process: only VpnSecrets holds it
        openAccount()
        waitFor("Emparejado. Pulsa Conectar")
        waitFor("Mi dirección VPN: 10.77.0.2")
    }

    @Test
    fun connectAsksConsentThenStartsTheServiceAndTheTunnel() {
        enrolled()
        openAccount()
        click("Conectar VPN")
        val consent = shadowOf(rule.activity).nextStartedActivityForResult
        assertEquals(VpnService.prepare(app), consent.intent)
        shadowOf(rule.activity).receiveResult(consent.intent, Activity.RESULT_OK, null)
        serviceStartsAndTunnelComesUp()
    }

    @Test
    fun disconnectBringsTheTunnelDownAndStopsTheService() {
        enrolled()
        ShadowVpnService.setPrepareResult(null) // consent given earlier
        openAccount()
        click("Conectar VPN")
        serviceStartsAndTunnelComesUp()
        click("Desconectar")
        waitFor("VPN desconectada")
        assertEquals(VaultVpnService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        runBlocking { AndroidNativeVpn.updateStats() } // a tunnel still up would report statistics
        assertEquals("VPN desconectada", AndroidNativeVpn.status)
    }

    @Test
    fun statsReportTheHandshakeOrItsAbsence() {
        enrolled()
        ShadowVpnService.setPrepareResult(null)
        openAccount()
        click("Conectar VPN")
        serviceStartsAndTunnelComesUp()
        val poll = { text: String -> rule.waitUntil(60_000) { ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS); shown(text) } }
        poll("VPN conectada con el servidor · recibidos")
        ShadowGoBackend.peersAnswer = false
        poll("sin respuesta criptográfica reciente")
    }

    @Test
    fun profileValidateRefusesWhatLiesOutsideTheVpn() {
        val key = KeyPair().privateKey.toBase64()
        fun profile(address: String = "10.77.0.2", hub: String = key, endpoint: String = "galnetor-pc.lan", port: Int = 51820) =
            NativeVpnProfile(address, hub, endpoint, port, key)
        assertTrue("Endpoint = galnetor-pc.lan:51820" in profile().wireguard())
        for ((bad, message) in listOf(
            profile(address = "10.77.0.1") to "Dirección VPN fuera de la red de GalneTor",
            profile(address = "10.77.1.2") to "Dirección VPN fuera de la red de GalneTor",
            profile(hub = "clave") to "Clave VPN no válida",
            profile(endpoint = "galnetor-pc.lan:1") to "Destino VPN no válido",
            profile(port = 0) to "Destino VPN no válido",
        )) assertEquals(message, assertThrows(IllegalArgumentException::class.java) { bad.wireguard() }.message)
    }

    @Test
    fun enrolmentRefusesUnsafeCoordinatorBadInvitationOrName() {
        val keys = KeyPair()
        fun refusal(url: String, invitation: String = PcServer.vpnInvitation(), name: String = "Tel") = runCatching {
            runBlocking { enrollNativeVpn(url, invitation, name, keys.publicKey.toBase64(), keys.privateKey.toBase64()) }
        }.exceptionOrNull()?.message
        val https = "Usa el dominio HTTPS del coordinador, sin ruta ni credenciales"
        assertEquals(https, refusal("http://galnetor-pc.lan:8765"))
        assertEquals(https, refusal("$coordinator/v1"))
        assertEquals(https, refusal("https://yo:clave@galnetor-pc.lan:8766"))
        assertEquals("Invitación no válida", refusal(coordinator, "vpn-" + "A".repeat(32)))
        assertEquals("Nombre: entre 1 y 48 caracteres", refusal(coordinator, name = ""))
        assertTrue(refusal(coordinator, "vpn-" + "0".repeat(32))!!.startsWith("No se pudo emparejar (403)"))
        assertTrue(PcServer.store.peers.isEmpty())
    }
}
