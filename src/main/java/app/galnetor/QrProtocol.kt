/*
 * Builds and parses the JSON text carried in a connection QR code, checking the server identity,
 * its single address and an optional invitation. encode checks the fields, runs the address
 * through address and emits a typed, versioned object. decode parses such text back into a
 * QrServer and passes it through encode, so both directions apply the same rules. Every rejection
 * is an IllegalArgumentException with a Spanish message.
 */
package app.galnetor

import io.ktor.http.URLProtocol
import io.ktor.http.Url
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put

object QrProtocol {
    /**
     * Matches only lowercase hexadecimal UUID text in the 8-4-4-4-12 grouping.
     */
    private val uuid = Regex("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")

    fun address(raw: String): String {
        // The length, whitespace and control-character checks run before parsing, so Url never
        // sees oversized or multi-line input.
        if (raw.length !in 8..300 || raw.any { it.isWhitespace() || it.isISOControl() }) {
            throw IllegalArgumentException("Dirección QR inválida")
        }
        if (!raw.startsWith("https://") && !raw.startsWith("http://")) {
            throw IllegalArgumentException("Solo direcciones HTTP/HTTPS")
        }
        val url = Url(raw)
        // The brackets are stripped so that an IPv6 literal such as [::1] compares against the
        // plain forms listed below.
        val host = url.host.lowercase().removeSurrounding("[", "]")
        if (!url.user.isNullOrEmpty() ||
            !url.password.isNullOrEmpty() ||
            url.parameters.names().isNotEmpty() ||
            url.fragment.isNotEmpty() ||
            url.port !in 1..65535) {
            throw IllegalArgumentException("El QR no admite credenciales ni parámetros en la dirección")
        }
        if (host.isBlank() || host in listOf("localhost", "0.0.0.0", "::", "::1") ||
            host.startsWith("127.") || host.contains('%')) {
            throw IllegalArgumentException("No uses direcciones de este mismo dispositivo")
        }
        // Plain HTTP is only accepted for private IPv4 ranges.
        if (url.protocol == URLProtocol.HTTP) {
            val octets = host.split('.').mapNotNull { it.toIntOrNull() }
            val privateNetwork = octets.size == 4 && octets.all { it in 0..255 } &&
                (octets[0] == 10 || octets[0] == 172 && octets[1] in 16..31 || octets[0] == 192 && octets[1] == 168)
            if (!privateNetwork) {
                throw IllegalArgumentException("Fuera de red privada utiliza HTTPS con certificado válido")
            }
        }
        // Returns the input string unchanged rather than a normalized form of the parsed Url.
        return raw
    }

    fun encode(server: QrServer): String {
        if (!uuid.matches(server.id) || server.name.length !in 1..64 || server.name.any { it.isISOControl() }) {
            throw IllegalArgumentException("Identidad QR inválida")
        }
        val endpoint = address(server.address)
        // An empty invitation skips this check, and its two keys are left out of the JSON.
        // Otherwise the invitation must be 32 lowercase hex characters with a positive expiry.
        if (server.invitation.isNotEmpty() && (!Regex("[0-9a-f]{32}").matches(server.invitation) || server.expiresAt <= 0L)) {
            throw IllegalArgumentException("Invitación QR inválida")
        }
        return buildJsonObject {
            put("type", "galnetor-connect")
            put("version", 1)
            put("id", server.id)
            put("name", server.name)
            put("addresses", buildJsonArray { add(endpoint) })
            if (server.invitation.isNotEmpty()) {
                put("invitation", server.invitation)
                put("expiresAt", server.expiresAt)
            }
        }.toString()
    }

    fun decode(raw: String): QrServer {
        if (raw.length > 1_800) {
            throw IllegalArgumentException("Código QR demasiado grande")
        }
        val json = Json.parseToJsonElement(raw).jsonObject
        val type = json["type"]?.jsonPrimitive?.content
        if (type != "galnetor-connect" || json["version"]?.jsonPrimitive?.int != 1) {
            throw IllegalArgumentException("Este QR no es una conexión GalneTor compatible")
        }
        // A missing id, name or addresses key makes the !! accesses throw. An absent invitation or
        // expiresAt falls back to the empty and zero defaults.
        val addresses = json["addresses"]!!.jsonArray
        if (addresses.size != 1) {
            throw IllegalArgumentException("El QR debe identificar una dirección concreta")
        }
        val server = QrServer(
            json["id"]!!.jsonPrimitive.content,
            json["name"]!!.jsonPrimitive.content,
            addresses.single().jsonPrimitive.content,
            json["invitation"]?.jsonPrimitive?.content ?: "",
            json["expiresAt"]?.jsonPrimitive?.long ?: 0)
        // Re-validates the decoded fields.
        encode(server)
        return server
    }
}
