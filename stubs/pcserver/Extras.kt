// Stand-in for the GalneTor PC server (the real one can't be had here), written only from the
// Android app's own calls in src/main/java. Services and game console, addresses/QR info, VPN coordinator.
package pcserver

import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.Base64

private val store get() = PcServer.store

class Service(val id: String, val name: String, val description: String, val port: Int, val kind: String, val allowed: List<String>) {
    var running = false
    val log = ArrayDeque<String>()
    fun say(line: String) { log += "[${LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss"))}] $line"; while (log.size > 200) log.removeFirst() }
}
private fun defaultServices() = listOf(
    Service("minecraft", "Minecraft", "Servidor de juego para la familia", 25565, "game", listOf("list", "say", "time", "weather", "save-all")),
    Service("web", "Página web", "Sitio web estático servido desde el PC", 8080, "web", emptyList()),
)
private var services = defaultServices()
fun resetServices() { services = defaultServices() }
private fun json(s: Service) = obj("id" to s.id, "name" to s.name, "description" to s.description, "running" to s.running, "port" to s.port, "kind" to s.kind)
fun serviceList() = services.map(::json)
private fun Call.service() = services.find { it.id == ids[0] } ?: fail(404, "El servicio no existe")
private fun Call.console() = service().takeIf { it.kind == "game" } ?: fail(404, "Este servicio no tiene consola")

private fun addresses() = listOfNotNull(store.publicAddress.ifBlank { null }, PcServer.httpsUrl, PcServer.httpUrl)
private fun connectionInfo() = obj("id" to PcServer.serverId, "name" to store.name, "addresses" to addresses())
private val HTTPS_BASE = Regex("https://[A-Za-z0-9.-]{1,253}(:[0-9]{1,5})?/?")
private val WG_KEY = Regex("[A-Za-z0-9+/]{43}=")
private val HOST = Regex("[a-zA-Z0-9][a-zA-Z0-9.-]{0,252}")

fun registerExtraRoutes() {
    on("GET", "/api/network") { user; obj("addresses" to listOf(PcServer.httpUrl, PcServer.httpsUrl)) }
    on("GET", "/api/connection-info") { user; connectionInfo() }
    on("PUT", "/api/connection-settings") {
        admin()
        val name = need("name").trim(); val address = (s("publicAddress") ?: "").trim()
        if (name.length !in 1..64 || name.any { it.isISOControl() }) fail(400, "El nombre debe tener entre 1 y 64 caracteres")
        if (address.isNotEmpty() && (address.length > 300 || !HTTPS_BASE.matches(address))) fail(400, "La dirección externa debe ser https://dominio[:puerto] sin ruta")
        store.name = name; store.publicAddress = address.trimEnd('/'); PcServer.save(); connectionInfo()
    }

    on("POST", "/api/services/{}/start") { admin(); service().also { if (!it.running) { it.running = true; it.say("Servicio iniciado") } }.let(::json) }
    on("POST", "/api/services/{}/stop") { admin(); service().also { if (it.running) { it.running = false; it.say("Servicio detenido") } }.let(::json) }
    on("GET", "/api/services/{}/console") {
        admin(); val s = console()
        obj("text" to s.log.joinToString("\n"), "running" to s.running, "commandsEnabled" to true, "allowedCommands" to s.allowed)
    }
    on("POST", "/api/services/{}/console") {
        admin(); val s = console(); val command = need("command").trim()
        if (command.isEmpty() || command.length > 200 || command.any { it.isISOControl() }) fail(400, "Orden no válida")
        if (!s.running) fail(409, "El juego está detenido. Inícialo para enviar órdenes.")
        if (command.substringBefore(' ') !in s.allowed) fail(403, "Orden no permitida. Usa: ${s.allowed.joinToString(", ")}")
        s.say("> $command"); s.say(if (command == "list") "Hay 0 jugadores conectados" else "Orden ejecutada")
        obj("message" to "Orden enviada")
    }

    // VPN coordinator: a single-use invitation (PcServer.vpnInvitation) buys an address in 10.77.0.0/24.
    on("POST", "/v1/join") {
        val invitation = need("invitation"); val name = need("name"); val key = need("publicKey")
        val expires = PcServer.vpnInvitations[invitation]
        if (expires == null || expires < now()) fail(403, "Invitación no válida o caducada")
        if (name.length !in 1..48) fail(400, "Nombre: entre 1 y 48 caracteres")
        if (!WG_KEY.matches(key) || Base64.getDecoder().decode(key).size != 32) fail(400, "Clave pública WireGuard no válida")
        val peer = store.peers.find { it.publicKey == key } ?: run {
            val used = store.peers.map { it.address }.toSet()
            val address = (2..254).map { "10.77.0.$it" }.firstOrNull { it !in used } ?: fail(409, "No quedan direcciones libres en la VPN")
            Peer(name, key, address).also { store.peers += it }
        }
        PcServer.vpnInvitations.remove(invitation); PcServer.save()
        val host = header("Host")?.substringBeforeLast(':')?.takeIf { HOST.matches(it) } ?: "localhost"
        obj("address" to peer.address, "serverPublicKey" to PcServer.hubPublicKey, "endpoint" to host, "endpointPort" to 51820)
    }
}
