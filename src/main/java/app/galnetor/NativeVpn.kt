/*
 * Registers this device with a coordinator server and turns the server's reply into a VPN profile,
 * and provides the Compose card that collects the pairing data and offers connect and disconnect
 * buttons. The form does not call enrollNativeVpn itself. It passes the coordinator, invitation
 * and name to onEnroll, and enrollNativeVpn also needs a key pair passed in separately. Busy and
 * address state come from the caller. A non-null address switches the card from first pairing to
 * connect, disconnect and re-pairing.
 */
package app.galnetor

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.URLProtocol
import io.ktor.http.Url
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Redirects are not followed, so the invitation is only posted to the origin that was checked. A
 * connection gets 5 s to open and the whole request gets 15 s.
 */
private val enrollmentClient = HttpClient {
    followRedirects = false
    install(HttpTimeout) {
        connectTimeoutMillis = 5_000
        requestTimeoutMillis = 15_000
    }
}

/**
 * Bad input fails through require with an IllegalArgumentException before any network call. Only
 * the public key is sent. The private key goes straight into the returned profile, and that
 * profile's validate() runs before it is returned.
 */
suspend fun enrollNativeVpn(
    url: String,
    invitation: String,
    name: String,
    publicKey: String,
    privateKey: String,
): NativeVpnProfile {
    val base = Url(url.trim())
    // Only a bare HTTPS origin without credentials, path, query or fragment is accepted
    val secure = base.protocol == URLProtocol.HTTPS &&
        base.user.isNullOrEmpty() &&
        base.password.isNullOrEmpty() &&
        (base.encodedPath == "" || base.encodedPath == "/") &&
        base.parameters.isEmpty() &&
        base.fragment.isEmpty()
    require(secure) { "Usa el dominio HTTPS del coordinador, sin ruta ni credenciales" }
    // matches needs the whole string to fit: "vpn-" and exactly 32 lowercase hex digits. Uppercase
    // hex or extra characters are rejected.
    require(Regex("vpn-[0-9a-f]{32}").matches(invitation)) { "Invitación no válida" }
    // Length counts UTF-16 chars, so an empty name or a 49-char name fails.
    require(name.length in 1..48) { "Nombre: entre 1 y 48 caracteres" }

    val response = enrollmentClient.post(base.toString().trimEnd('/') + "/v1/join") {
        contentType(ContentType.Application.Json)
        setBody(buildJsonObject {
            put("invitation", invitation)
            put("name", name)
            put("publicKey", publicKey)
        }.toString())
    }
    // Any non-2xx status throws an IllegalStateException that carries the numeric code. The
    // response body is not read in that case.
    if (!response.status.isSuccess()) {
        error("No se pudo emparejar (${response.status.value}). Revisa el código o genera otra invitación.")
    }
    // A body that is not a JSON object throws here. A missing field throws at its !!, and a
    // non-integer endpointPort throws when read.
    val json = Json.parseToJsonElement(response.bodyAsText()).jsonObject
    return NativeVpnProfile(
        address = json["address"]!!.jsonPrimitive.content,
        hubKey = json["serverPublicKey"]!!.jsonPrimitive.content,
        endpoint = json["endpoint"]!!.jsonPrimitive.content,
        endpointPort = json["endpointPort"]!!.jsonPrimitive.int,
        privateKey = privateKey,
    ).also { it.validate() }
}

@Composable
fun NativeVpnForm(
    status: String,
    address: String?,
    busy: Boolean,
    onEnroll: (String, String, String) -> Unit,
    onConnect: () -> Unit,
    onDisconnect: () -> Unit,
) {
    // Field values survive recomposition. The coordinator starts empty and the name has a default.
    var coordinator by remember { mutableStateOf("") }
    var invitation by remember { mutableStateOf("") }
    var name by remember { mutableStateOf("Mi dispositivo") }
    // The pairing fields stay hidden until the toggle below is pressed.
    var editing by remember { mutableStateOf(false) }

    Card(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text("GalneTor · VPN integrada", style = MaterialTheme.typography.titleMedium)
            Text(status)
            address?.let {
                SelectionContainer { Text("Mi dirección VPN: $it") }
            }
            Text(
                "Conecta PC y móvil al mismo servidor propio. Solo se enruta la red 10.77.0.0/24; el resto de tu conexión sigue igual.",
                style = MaterialTheme.typography.bodySmall,
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Connect and disconnect appear only once an address is known.
                if (address != null) {
                    Button(onClick = onConnect, enabled = !busy) {
                        Text("Conectar VPN")
                    }
                    OutlinedButton(onClick = onDisconnect, enabled = !busy) {
                        Text("Desconectar")
                    }
                }
            }
            TextButton(onClick = { editing = !editing }, enabled = !busy) {
                Text(if (address == null) "Emparejar este dispositivo" else "Cambiar emparejamiento")
            }

            if (editing) {
                OutlinedTextField(
                    value = coordinator,
                    onValueChange = { coordinator = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Coordinador (vpn.tu-dominio.example)") },
                    singleLine = true,
                )
                // Trimming on every edit stops pasted whitespace from failing the invitation
                // format check.
                OutlinedTextField(
                    value = invitation,
                    onValueChange = { invitation = it.trim() },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Código de invitación") },
                    visualTransformation = PasswordVisualTransformation(),
                    singleLine = true,
                )
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Nombre del dispositivo") },
                    singleLine = true,
                )
                // The invitation is cleared as soon as onEnroll returns, whatever the outcome,
                // while the coordinator and name are kept. Name length is not checked here;
                // enrollNativeVpn enforces it.
                Button(
                    onClick = { onEnroll(coordinator, invitation, name).also { invitation = "" } },
                    enabled = !busy && coordinator.isNotBlank() && invitation.isNotBlank(),
                ) { Text("Emparejar") }
            }

            Text(
                "Requiere desplegar el servidor de GalneTor en un VPS propio. No necesitas otra aplicación VPN. Un túnel iniciado todavía debe completar el intercambio criptográfico con el servidor.",
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
