// Stand-in for the GalneTor PC server (the real one can't be had here), written only from the
// Android app's own calls in src/main/java. Accounts, sessions, biometric keys, access tickets, phone pairing.
package pcserver

import java.security.KeyFactory
import java.security.Signature
import java.security.interfaces.ECPublicKey
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

private val NAME = Regex("[a-zA-Z0-9_-]{3,32}")
private val store get() = PcServer.store

class Access(val id: String, val secret: String, val user: User?, val username: String, val client: String, val display: String,
             val code: String, val expires: Long) { var state = "pending"; var attempts = 0 }
class Pairing(val id: String, val secret: String, val username: String, val device: String, val display: String, val expires: Long) {
    var state = "pending"; var userId: String? = null
}
private val accesses = ConcurrentHashMap<String, Access>()
private val pairings = ConcurrentHashMap<String, Pairing>()
private val pairingInvitations = ConcurrentHashMap<String, Long>()
fun clearTickets() { accesses.clear(); pairings.clear(); pairingInvitations.clear() }

fun summary(u: User) = obj("id" to u.id, "name" to u.name, "quotaBytes" to u.quotaBytes, "usedBytes" to usedBytes(u),
    "usageAvailable" to true, "admin" to u.admin, "enabled" to u.enabled)

private fun Call.target(): User = store.users.find { it.id == ids[0] } ?: fail(404, "La cuenta no existe")
private fun Call.quota(): Long {
    val q = l("quotaBytes") ?: l("quotaGb")?.times(GiB) ?: l("quotaMb")?.times(MiB) ?: fail(400, "Indica la cuota")
    if (q !in MiB..(100_000 * GiB)) fail(400, "La cuota debe estar entre 1 MB y 100000 GB")
    return q
}
private fun checkName(name: String, except: User? = null) {
    if (!NAME.matches(name)) fail(400, "El nombre debe tener de 3 a 32 letras, cifras, '_' o '-'")
    if (store.users.any { it !== except && it.name.equals(name, ignoreCase = true) }) fail(409, "Ya existe una cuenta con ese nombre")
}
private fun checkPassword8(p: String) { if (p.length !in 8..256) fail(400, "La contraseña debe tener entre 8 y 256 caracteres") }
/** Refuses a change that would leave no enabled administrator. */
private fun keepAdmin(u: User) {
    if (store.users.none { it !== u && it.admin && it.enabled }) fail(409, "Debe quedar al menos un administrador activo")
}
private fun revokeAll(u: User) { PcServer.revokeSessions(u.id); store.keys.removeIf { it.userId == u.id } }

private fun ecKey(b64: String) = runCatching {
    KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(b64))) as ECPublicKey
}.getOrNull()?.takeIf { it.params.curve.field.fieldSize == 256 }
fun verifyEcdsa(publicKey: String, message: String, signature: String): Boolean = runCatching {
    Signature.getInstance("SHA256withECDSA").run {
        initVerify(ecKey(publicKey)!!); update(message.toByteArray()); verify(Base64.getDecoder().decode(signature))
    }
}.getOrDefault(false)

private fun Call.access(): Access {
    val a = accesses[ids[0]] ?: fail(404, "La solicitud no existe o ya terminó")
    if (a.expires < now()) { accesses.remove(a.id); fail(410, "La solicitud caducó") }
    return a
}
private fun Call.polledAccess() = access().also { if (!same(s("pollSecret"), it.secret)) fail(403, "Solicitud no válida") }
private fun signingMessage(a: Access) = "approve-request:${a.id}"
private fun Call.pairing(): Pairing {
    val p = pairings[ids[0]] ?: fail(404, "La solicitud no existe o ya terminó")
    if (p.expires < now()) { pairings.remove(p.id); fail(410, "La solicitud caducó") }
    return p
}
private fun Call.polledPairing() = pairing().also { if (!same(s("pollSecret"), it.secret)) fail(403, "Solicitud no válida") }

fun registerAccountRoutes() {
    on("GET", "/api/health") { obj("message" to "GalneTor disponible", "serverId" to PcServer.serverId) }
    on("POST", "/api/login") {
        val u = store.users.find { it.name.equals(s("username"), ignoreCase = true) }
        if (u == null || !checkPassword(s("password") ?: "", u.hash)) fail(401, "Usuario o contraseña incorrectos")
        if (!u.enabled) fail(403, "Cuenta suspendida. Habla con el administrador.")
        PcServer.issueSession(u)
    }
    on("POST", "/api/logout") { user; PcServer.endSession(bearer); obj("message" to "Sesión cerrada") }

    // Accounts (admin)
    on("GET", "/api/users") { admin(); store.users.map(::summary) }
    on("POST", "/api/users") {
        admin(); val name = need("name"); val password = need("password")
        checkName(name); checkPassword8(password)
        val u = User(UUID.randomUUID().toString(), name, hashPassword(password), admin = false, enabled = true, quotaBytes = quota())
        store.users += u; PcServer.save(); summary(u)
    }
    on("PUT", "/api/users/{}") {
        val me = admin(); val u = target()
        s("name")?.let { checkName(it, u); u.name = it }
        b("admin")?.let { if (!it && u.admin) keepAdmin(u); u.admin = it }
        b("enabled")?.let {
            if (!it && u === me) fail(409, "No puedes suspender tu propia cuenta")
            if (!it && u.admin) keepAdmin(u)
            u.enabled = it; if (!it) PcServer.revokeSessions(u.id)
        }
        s("password")?.let { checkPassword8(it); u.hash = hashPassword(it); revokeAll(u) }
        PcServer.save(); summary(u)
    }
    on("PUT", "/api/users/{}/quota") { admin(); val u = target(); u.quotaBytes = quota(); PcServer.save(); summary(u) }
    on("DELETE", "/api/users/{}") {
        val me = admin(); val u = target()
        if (u === me) fail(409, "No puedes borrar tu propia cuenta")
        if (u.admin) keepAdmin(u)
        revokeAll(u); store.users.remove(u); store.library.remove(u.id); userRoot(u).deleteRecursively()
        PcServer.save(); obj("message" to "Cuenta borrada")
    }
    on("POST", "/api/users/{}/access") {
        admin(); val u = target()
        if (!u.enabled) fail(409, "La cuenta está suspendida")
        PcServer.issueSession(u)
    }

    // Own account security
    on("POST", "/api/account/password") {
        val u = user
        if (!checkPassword(s("currentPassword") ?: "", u.hash)) fail(403, "La contraseña actual no es correcta")
        val next = need("newPassword")
        if (next.length !in 12..256) fail(400, "La nueva contraseña debe tener entre 12 y 256 caracteres")
        u.hash = hashPassword(next); revokeAll(u); PcServer.save()
        obj("message" to "Contraseña cambiada. Inicia sesión otra vez.")
    }
    on("GET", "/api/access/keys") {
        val u = user
        store.keys.filter { it.userId == u.id }.map { obj("id" to it.id, "name" to it.name, "created" to it.created) }
    }
    on("POST", "/api/access/keys") {
        val u = user
        if (!checkPassword(s("password") ?: "", u.hash)) fail(403, "La contraseña no es correcta")
        val publicKey = need("publicKey")
        if (ecKey(publicKey) == null) fail(400, "La clave pública debe ser EC P-256 en X.509 Base64")
        // The app signs this text before enrolling; when it sends the signature too, it must verify.
        s("signature")?.let {
            if (!verifyEcdsa(publicKey, "GalneTor enrollment\n${PcServer.serverId}\n${u.name}", it)) fail(400, "La firma de la clave no es válida")
        }
        val name = (s("name") ?: "").trim().ifEmpty { "Teléfono" }.take(60)
        val k = Key(token(16), u.id, name, publicKey, now())
        store.keys += k; PcServer.save(); obj("id" to k.id, "name" to k.name, "created" to k.created)
    }
    on("DELETE", "/api/access/keys/{}") {
        val u = user
        if (!store.keys.removeIf { it.id == ids[0] && it.userId == u.id }) fail(404, "El dispositivo no existe")
        PcServer.save(); obj("message" to "Dispositivo revocado")
    }

    // Access tickets: a device asks, the signed-in phone approves by biometrics or its one-time code is typed in.
    on("POST", "/api/access/start") {
        val username = need("username").trim()
        if (username.length !in 1..64) fail(400, "Nombre de cuenta no válido")
        val client = (s("clientName") ?: "").trim().ifEmpty { "Equipo" }.take(64)
        // An unknown or suspended account still gets a ticket, which simply can never be approved.
        val u = store.users.find { it.name.equals(username, ignoreCase = true) && it.enabled }
            ?.takeIf { acc -> s("accountId").let { it == null || it == acc.id || it.equals(acc.name, ignoreCase = true) } }
        accesses.values.removeIf { it.expires < now() - 600_000 }
        val a = Access(token(16), token(), u, username, client, digits(4), digits(8), now() + 120_000)
        accesses[a.id] = a
        obj("id" to a.id, "pollSecret" to a.secret, "displayCode" to a.display, "expiresAt" to a.expires,
            "username" to username, "clientName" to client, "state" to a.state)
    }
    on("GET", "/api/access/pending") {
        val u = user
        accesses.values.filter { it.user?.id == u.id && it.state == "pending" && it.expires > now() }.sortedBy { it.expires }.map {
            obj("id" to it.id, "clientName" to it.client, "username" to it.username, "displayCode" to it.display,
                "oneTimeCode" to it.code, "adminAccess" to u.admin, "signingMessage" to signingMessage(it), "expiresAt" to it.expires)
        }
    }
    on("POST", "/api/access/{}/message") { val a = polledAccess(); obj("message" to signingMessage(a)) }
    on("POST", "/api/access/{}/signature") {
        val a = access()
        if (a.state != "pending") fail(409, "La solicitud ya no está pendiente")
        val key = store.keys.find { it.id == s("keyId") && it.userId == a.user?.id } ?: fail(403, "Este dispositivo no está vinculado a la cuenta")
        if (!verifyEcdsa(key.publicKey, signingMessage(a), need("signature"))) fail(403, "La firma biométrica no es válida")
        a.state = "approved"; obj("state" to a.state)
    }
    on("POST", "/api/access/{}/deny") {
        val u = user; val a = access()
        if (a.user?.id != u.id) fail(404, "La solicitud no existe o ya terminó")
        a.state = "denied"; obj("state" to a.state)
    }
    on("POST", "/api/access/{}/code") {
        val a = polledAccess()
        if (a.state != "pending") fail(409, "La solicitud ya no está pendiente")
        if (a.user == null || !same(s("code")?.trim(), a.code)) {
            if (++a.attempts >= 5) { a.state = "denied"; fail(429, "Demasiados intentos. Solicita un código nuevo.") }
            fail(403, "Código incorrecto")
        }
        a.state = "approved"; obj("state" to a.state)
    }
    on("POST", "/api/access/{}/poll") {
        val a = polledAccess()
        when (a.state) {
            "pending" -> obj("state" to "pending", "expiresAt" to a.expires)
            "approved" -> {
                accesses.remove(a.id)
                val u = store.users.find { it.id == a.user?.id && it.enabled } ?: fail(409, "La cuenta ya no está disponible")
                obj("state" to "approved", "session" to PcServer.issueSession(u))
            }
            else -> { accesses.remove(a.id); obj("state" to "denied") }
        }
    }
    on("POST", "/api/access/{}/cancel") { val a = polledAccess(); accesses.remove(a.id); obj("state" to "cancelled") }

    // Phone pairing: admin issues an invitation (QR), the phone asks, the admin approves and the account is created.
    on("POST", "/api/pairing/invitation") {
        admin(); pairingInvitations.values.removeIf { it < now() }
        val secret = hex(bytes(16)); val expires = now() + 600_000
        pairingInvitations[secret] = expires; obj("secret" to secret, "expiresAt" to expires)
    }
    on("POST", "/api/pairing/start") {
        val invitation = need("invitation"); val username = need("username").trim(); val device = (s("deviceName") ?: "").trim()
        val expires = pairingInvitations[invitation]
        if (expires == null || expires < now()) fail(403, "Invitación caducada o ya usada. Genera otro QR en el PC.")
        checkName(username)
        if (device.length !in 1..64) fail(400, "El nombre del teléfono debe tener entre 1 y 64 caracteres")
        pairingInvitations.remove(invitation)
        val p = Pairing(token(16), token(), username, device, digits(6), now() + 180_000)
        pairings[p.id] = p
        obj("id" to p.id, "pollSecret" to p.secret, "displayCode" to p.display, "expiresAt" to p.expires, "username" to username, "deviceName" to device)
    }
    on("POST", "/api/pairing/{}/poll") {
        val p = polledPairing()
        when (p.state) {
            "pending" -> obj("state" to "pending", "expiresAt" to p.expires)
            "approved" -> {
                pairings.remove(p.id)
                val u = store.users.find { it.id == p.userId && it.enabled } ?: fail(409, "La cuenta ya no está disponible")
                obj("state" to "approved", "session" to PcServer.issueSession(u))
            }
            else -> { pairings.remove(p.id); obj("state" to "denied") }
        }
    }
    on("GET", "/api/pairing/pending") {
        admin()
        pairings.values.filter { it.state == "pending" && it.expires > now() }.sortedBy { it.expires }.map {
            obj("id" to it.id, "username" to it.username, "deviceName" to it.device, "displayCode" to it.display, "expiresAt" to it.expires)
        }
    }
    on("POST", "/api/pairing/{}/approve") {
        admin(); val p = pairing()
        if (p.state != "pending") fail(409, "La solicitud ya no está pendiente")
        checkName(p.username)
        val u = User(UUID.randomUUID().toString(), p.username, hashPassword(token()), admin = false, enabled = true, quotaBytes = quota())
        store.users += u; PcServer.save(); p.state = "approved"; p.userId = u.id; summary(u)
    }
    for (verb in listOf("reject", "deny")) on("POST", "/api/pairing/{}/$verb") {
        admin(); val p = pairing()
        if (p.state != "pending") fail(409, "La solicitud ya no está pendiente")
        p.state = "denied"; obj("state" to p.state)
    }
    on("POST", "/api/pairing/{}/cancel") { val p = polledPairing(); pairings.remove(p.id); obj("state" to "cancelled") }
}
