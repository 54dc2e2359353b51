/*
 * Shows a dialog that mirrors a service's console and sends commands to it over HTTP. A loop polls
 * the console endpoint every two seconds and writes the text, the enable flag and the allowed
 * commands into Compose state, which the dialog reads. The send lambda POSTs the typed command to
 * the same endpoint. Both paths share one HttpClient and report failures through the single
 * message field.
 */
package app.galnetor

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.ktor.client.HttpClient
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.encodeURLPathPart
import io.ktor.http.isSuccess
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

@Composable
fun GameConsole(
    connection: VaultConnection,
    id: String,
    name: String,
    onClose: () -> Unit
) {
    // remember keeps one client for this dialog, so polls and sends reuse it across
    // recompositions.
    val client = remember { HttpClient() }
    var output by remember { mutableStateOf("Conectando con la consola…") }
    var enabled by remember { mutableStateOf(false) }
    var command by remember { mutableStateOf("") }
    var message by remember { mutableStateOf("") }
    var allowed by remember { mutableStateOf("") }
    var sending by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val scroll = rememberScrollState()
    // Keyed on the remembered client, so it closes the client once the dialog leaves composition.
    DisposableEffect(client) { onDispose { client.close() } }
    // The effect restarts when id or connection changes and is cancelled with the composition,
    // which is what ends the endless loop.
    LaunchedEffect(id, connection) {
        while (true) {
            try {
                val response = client.get("${connection.address.trimEnd('/')}/api/services/${id.encodeURLPathPart()}/console") {
                    bearerAuth(connection.token)
                }
                if (response.status.isSuccess()) {
                    val json = Json.parseToJsonElement(response.bodyAsText()).jsonObject
                    // A missing key makes !! throw into the catch below, leaving output, enabled
                    // and allowed at their previous values.
                    output = json["text"]!!.jsonPrimitive.content
                    // Commands are allowed only when the server reports them enabled and the
                    // service running; either false disables the field and the button.
                    enabled = json["commandsEnabled"]!!.jsonPrimitive.boolean &&
                        json["running"]!!.jsonPrimitive.boolean
                    allowed = json["allowedCommands"]!!.jsonArray.joinToString(", ") {
                        it.jsonPrimitive.content
                    }
                } else {
                    // A non-2xx status goes to the same catch, so message shows, e.g., "Consola no
                    // disponible: 503".
                    throw IllegalStateException("Consola no disponible: ${response.status.value}")
                }
            } catch (e: Exception) {
                // A later successful poll does not reset message, so the last error or send result
                // stays visible.
                message = e.message ?: "Sin conexión"
            }
            // The wait also follows failures, so an unreachable server is retried every two
            // seconds.
            delay(2_000)
        }
    }
    // Runs after each change of output and jumps to the current maximum offset, keeping the newest
    // text in view.
    LaunchedEffect(output) { scroll.scrollTo(scroll.maxValue) }
    // While a request is in flight, sending disables the button and the field, which blocks a
    // duplicate send.
    val send: () -> Unit = {
        scope.launch {
            sending = true
            try {
                val response = client.post("${connection.address.trimEnd('/')}/api/services/${id.encodeURLPathPart()}/console") {
                    bearerAuth(connection.token)
                    contentType(ContentType.Application.Json)
                    setBody(buildJsonObject { put("command", command) }.toString())
                }
                if (response.status.isSuccess()) {
                    // The command is cleared only on success, so a failed one stays in the field
                    // for a retry.
                    command = ""
                    message = "Orden enviada"
                } else {
                    throw IllegalStateException(response.bodyAsText())
                }
            } catch (e: Exception) {
                message = e.message ?: "No se pudo enviar"
            } finally {
                sending = false
            }
        }
    }
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = { TextButton(onClick = send, enabled = enabled && !sending && command.isNotBlank()) { Text("Enviar") } },
        dismissButton = { TextButton(onClick = onClose) { Text("Cerrar") } },
        title = { Text("Consola · $name") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                SelectionContainer {
                    Text(
                        output,
                        modifier = Modifier.fillMaxWidth().heightIn(min = 140.dp, max = 320.dp)
                            .background(Color(0xFF080C11)).padding(12.dp).verticalScroll(scroll),
                        color = Color(0xFFB4EF7C),
                        fontSize = 11.sp,
                        fontFamily = FontFamily.Monospace
                    )
                }
                Text("Órdenes permitidas: $allowed", fontSize = 11.sp)
                OutlinedTextField(
                    command,
                    { command = it },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = enabled && !sending,
                    label = { Text("Orden") },
                    singleLine = true
                )
                // Also shown before the first successful poll, since enabled starts false.
                if (!enabled) Text(
                    "Inicia el juego y activa consoleEnabled en su configuración para enviar órdenes.",
                    fontSize = 11.sp
                )
                if (message.isNotEmpty()) Text(message, color = MaterialTheme.colorScheme.error, fontSize = 11.sp)
            }
        }
    )
}
