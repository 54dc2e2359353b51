/*
 * Moves a vault server's connection details between PC and phone by QR code. On the phone, a scan,
 * pasted text or remembered entry is decoded into a QrServer and shown in a confirm dialog.
 * Confirming stores it without its invitation and passes the full server to onSelect. On the PC,
 * connection info is fetched with the shared qrClient, and admins may save a name and public
 * address or request a pairing invitation. The selected address and any invitation are then
 * encoded and drawn as a QR on a Canvas, while busy disables the buttons during requests.
 */
package app.galnetor

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put
import kotlin.math.floor

/**
 * Redirects are not followed, so each request reaches only the address it was built with. A
 * request fails after 10 s in total, or after 5 s if it cannot connect.
 */
private val qrClient = HttpClient {
    followRedirects = false
    install(HttpTimeout) {
        requestTimeoutMillis = 10_000
        connectTimeoutMillis = 5_000
    }
}

@Composable
fun MobileConnectionQr(onSelect: (QrServer) -> Unit, onMessage: (String) -> Unit) {
    var candidate by remember { mutableStateOf<QrServer?>(null) }
    var manual by remember { mutableStateOf(false) }
    var token by remember { mutableStateOf("") }
    // Any decode exception becomes a user message and leaves candidate as it was, so the dialog
    // opens only for a value that decoded.
    fun parse(value: String) {
        try {
            candidate = QrProtocol.decode(value)
        } catch (e: Exception) {
            onMessage("QR inválido: usa el código generado por Conexión en GalneTor para PC.")
        }
    }
    ScanConnectionQr(onScan = ::parse, onMessage = onMessage)
    TextButton(onClick = { manual = !manual }) { Text("Introducir texto de respaldo") }
    if (manual) {
        // Input over 1,800 characters is rejected whole rather than cut, so an over-long paste
        // leaves the field unchanged.
        OutlinedTextField(
            value = token, onValueChange = { if (it.length <= 1_800) token = it }, modifier = Modifier.fillMaxWidth(),
            label = { Text("Código del servidor") }, singleLine = false, maxLines = 4,
        )
        TextButton(onClick = { parse(token) }) { Text("Validar código") }
        // Remembered servers go through the same parse path, so they are decoded and confirmed
        // like a fresh scan.
        RememberedQrServers { parse(it) }
    }
    // The dialog stays while candidate is non-null, and both buttons and dismissal reset it. The
    // stored copy drops the invitation, but onSelect still gets the invitation and expiry.
    candidate?.let { server ->
        AlertDialog(
            onDismissRequest = { candidate = null },
            confirmButton = {
                TextButton(onClick = {
                    // The invitation is single-use, so it is not kept with the remembered server.
                    rememberQrServer(server.copy(invitation = "", expiresAt = 0))
                    onSelect(server)
                    candidate = null
                }) { Text("Conectar") }
            },
            dismissButton = { TextButton(onClick = { candidate = null }) { Text("Cancelar") } },
            title = { Text("¿Conectar con ${server.name}?") },
            text = {
                Text(
                    buildString {
                        append(server.address).append("\n\n")
                        append("ID del equipo: ").append(server.id).append("\n\n")
                        // An empty invitation means the QR only sets the destination, which
                        // matches what the PC encodes when it has no invitation.
                        append(
                            if (server.invitation.isNotEmpty()) {
                                "Puedes registrar este teléfono con una cuenta nueva. Tendrás que confirmar el código en el PC."
                            } else "Este QR configura el destino. Inicia sesión con una cuenta existente.",
                        )
                        // Only a literal "http:" prefix gets the no-TLS warning. Every other
                        // address gets the HTTPS certificate note.
                        append(
                            if (server.address.startsWith("http:")) {
                                "\n\nRed privada sin TLS: úsala solo en una red de confianza o VPN."
                            } else "\n\nHTTPS debe tener un certificado válido para esta dirección.",
                        )
                    },
                )
            },
        )
    }
}

@Composable
fun DesktopConnectionQr(connection: VaultConnection, isAdmin: Boolean, onMessage: (String) -> Unit) {
    val scope = rememberCoroutineScope()
    // info and selected reset when the address changes, and invitation resets for a new
    // connection. name and external are not keyed and are overwritten by the next load.
    var info by remember(connection.address) { mutableStateOf<JsonObject?>(null) }
    var selected by remember(connection.address) { mutableStateOf("") }
    var name by remember { mutableStateOf("") }
    var external by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var invitation by remember(connection) { mutableStateOf<JsonObject?>(null) }
    // Without save this fetches connection-info. With save it PUTs the current name and external
    // address to connection-settings, and both responses are parsed the same way. A non-2xx status
    // throws from check with the status code in the message, and missing "name" or "addresses"
    // keys throw from !!. Callers catch both.
    suspend fun load(save: Boolean = false) {
        val suffix = if (save) "/api/connection-settings" else "/api/connection-info"
        val response = qrClient.request(connection.address.trimEnd('/') + suffix) {
            bearerAuth(connection.token)
            if (save) {
                method = HttpMethod.Put; contentType(ContentType.Application.Json)
                setBody(buildJsonObject { put("name", name); put("publicAddress", external) }.toString())
            }
        }
        check(response.status.isSuccess()) { "Actualiza el servidor PC para generar el QR. Estado ${response.status.value}" }
        info = Json.parseToJsonElement(response.bodyAsText()).jsonObject
        name = info!!["name"]!!.jsonPrimitive.content
        val addresses = info!!["addresses"]!!.jsonArray.map { it.jsonPrimitive.content }
        if (selected !in addresses) selected = addresses.firstOrNull().orEmpty()
        external = addresses.firstOrNull { it.startsWith("https:") }.orEmpty()
    }
    // busy is cleared in finally, so the buttons come back even when load throws.
    fun work(save: Boolean = false) {
        scope.launch {
            busy = true
            try {
                load(save)
            } catch (e: Exception) {
                onMessage(e.message ?: "No se pudo crear el QR")
            } finally {
                busy = false
            }
        }
    }
    // Button clicks call this local launcher, not the top-level suspend createInvitation.
    // runCatching turns any failure into a message, and the old invitation stays in place.
    fun createInvitation() = scope.launch {
        busy = true
        runCatching {
            invitation = AccountApi(connection).request("/api/pairing/invitation", HttpMethod.Post).jsonObject
        }.onFailure { onMessage(it.message ?: "No se pudo crear la invitación") }
        busy = false
    }
    // Runs again whenever the address or token changes. An invitation failure after a successful
    // load still leaves info shown.
    LaunchedEffect(connection.address, connection.token) {
        busy = true
        try {
            load()
            if (isAdmin) {
                invitation = AccountApi(connection).request("/api/pairing/invitation", HttpMethod.Post).jsonObject
            }
        } catch (e: Exception) {
            onMessage(e.message ?: "No se pudo cargar el QR")
        } finally {
            busy = false
        }
    }
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text("Conecta tu teléfono por QR", style = MaterialTheme.typography.titleLarge)
            Text("En el teléfono: Escanear QR del PC. Para crear una cuenta sin contraseña, genera una invitación y confirma el código de ese teléfono en este PC.")
            if (isAdmin) {
                Button(onClick = { createInvitation() }, enabled = !busy) { Text("Generar invitación para un teléfono nuevo") }
            }
            if (invitation != null) { 
                Text("Invitación de un solo uso. Si caducó o ya se escaneó, genera otra. Debes aprobar la solicitud antes de que el teléfono pueda entrar.", style = MaterialTheme.typography.bodySmall) 
            }
            info?.let { data ->
                data["addresses"]!!.jsonArray.forEach {
                    val value = it.jsonPrimitive.content
                    Row(verticalAlignment = Alignment.Top) {
                        RadioButton(selected == value, onClick = { selected = value })
                        TextButton(onClick = { selected = value }) { Text(value) }
                    }
                }
                if (selected.isNotBlank()) {
                    // With no invitation, secret is empty and expires is 0, the same values the
                    // phone stores, so the QR then carries only the destination.
                    val secret = invitation?.get("secret")?.jsonPrimitive?.content.orEmpty()
                    val expires = invitation?.get("expiresAt")?.jsonPrimitive?.long ?: 0L
                    val server = QrServer(data["id"]!!.jsonPrimitive.content, data["name"]!!.jsonPrimitive.content, selected, secret, expires)
                    // If encoding fails, value is null and neither the QR nor its text is drawn.
                    val value = runCatching { QrProtocol.encode(server) }.getOrNull()
                    if (value != null) {
                        // The matrix is rebuilt only when the encoded string changes, not on every
                        // recomposition.
                        val matrix = remember(value) { qrMatrix(value) }
                        Canvas(
                            Modifier.size(288.dp).background(Color.White),
                        ) {
                            // Cells are floored to whole pixels and the leftover margin is
                            // centred. For example, with minDimension 288 px and 33 rows, cell is
                            // 8, the code uses 264 px and offset is 12.
                            val cell = floor(size.minDimension / matrix.size)
                            val offset = (size.minDimension - matrix.size * cell) / 2
                            // Only dark modules are drawn. Light ones come from the white
                            // background set on the Canvas modifier.
                            matrix.forEachIndexed { yIndex, row -> row.forEachIndexed { xIndex, dark -> if (dark) drawRect(Color.Black, Offset(xIndex * cell + offset, yIndex * cell + offset), Size(cell, cell)) } }
                        }
                        SelectionContainer { Text(value, style = MaterialTheme.typography.bodySmall) }
                    }
                } else Text("No hay una dirección accesible para el teléfono. Habilita el acceso LAN al arrancar el servidor, conecta su VPN o configura un dominio HTTPS.")
                // The ID is shown even when no address is selectable.
                Text("ID permanente: ${data["id"]!!.jsonPrimitive.content}", style = MaterialTheme.typography.bodySmall)
            }
            if (isAdmin) {
                // These fields cut input at 64 and 300 characters, unlike the phone field, which
                // rejects the whole change.
                OutlinedTextField(name, { name = it.take(64) }, Modifier.fillMaxWidth(), label = { Text("Nombre del servidor") }, singleLine = true)
                OutlinedTextField(external, { external = it.take(300) }, Modifier.fillMaxWidth(), label = { Text("Dirección HTTPS externa opcional") }, placeholder = { Text("https://vault.example") }, singleLine = true)
                Text("El dominio, certificado, proxy o VPN deben estar configurados. Guardar la dirección no abre puertos ni comprueba acceso mundial.", style = MaterialTheme.typography.bodySmall)
                // Saving sends the current name and external address, then refreshes both fields
                // from the server's reply.
                Button({ work(true) }, enabled = !busy) { Text("Guardar dirección y actualizar QR") }
            }
            TextButton({ work() }, enabled = !busy) { Text("Actualizar direcciones") }
            Text("Si cambia la IP local, actualiza el QR y vuelve a escanearlo. Para una dirección estable utiliza DNS o VPN. El código no contiene contraseñas ni sesiones.", style = MaterialTheme.typography.bodySmall)
        }
    }
}
