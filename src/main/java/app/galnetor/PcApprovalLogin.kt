/*
 * Shows a button that asks the server for an approval ticket for the given username, then a card
 * for that ticket while it is open. The ticket state drives the flow: setting it starts the
 * polling effect and shows the card, and clearing it stops polling, hides the card and frees the
 * button. Ticket, code, busy and countdown are also passed as MutableState objects to
 * ApprovalCardContent, so both composables read and write the same values. Outcomes leave only
 * through onSession and onMessage.
 */
package app.galnetor

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import io.ktor.http.HttpMethod
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

// PC approval login: requests a login ticket, then polls it every two seconds until the
// phone approves or denies it, or the request expires.
@Composable
fun PcApprovalLogin(
    address: String,
    serverId: String,
    username: String,
    onSession: (JsonObject) -> Unit,
    onMessage: (String) -> Unit,
) {
    // The client is rebuilt only when address or serverId change; a new username keeps the same
    // instance.
    val api = remember(address, serverId) { AccountApi(address, serverId = serverId) }
    val scope = rememberCoroutineScope()
    // Held as states too, for ApprovalCardContent, which reads and writes them.
    val ticketState = remember { mutableStateOf<JsonObject?>(null) }
    val codeState = remember { mutableStateOf("") }
    val busyState = remember { mutableStateOf(false) }
    val countdownState = remember { mutableStateOf(0) }
    var ticket by ticketState
    var code by codeState
    var busy by busyState
    var countdown by countdownState
    // Keyed on ticket, so a new ticket restarts the loop and clearing it, even from Cancel,
    // cancels the running loop at its next suspension.
    LaunchedEffect(ticket) {
        val current = ticket ?: return@LaunchedEffect
        // The ticket must carry both id and pollSecret; each poll proves ownership with the
        // secret.
        val id = current["id"]!!.jsonPrimitive.content
        val secret = current["pollSecret"]!!.jsonPrimitive.content
        try {
            repeat(60) {
                // Sixty rounds of two seconds make 120 seconds; the countdown is set before each
                // wait, so round 10 shows 120 - 10 * 2 = 100.
                countdown = 120 - it * 2
                delay(2_000)
                val polled = api.request("/api/access/$id/poll", HttpMethod.Post, buildJsonObject { put("pollSecret", secret) }).jsonObject
                // Any other state, such as a pending one, just continues to the next round.
                when (polled["state"]!!.jsonPrimitive.content) {
                    "approved" -> {
                        ticket = null
                        onSession(polled["session"]!!.jsonObject)
                        return@LaunchedEffect
                    }
                    "denied" -> {
                        ticket = null
                        onMessage("El teléfono rechazó el acceso")
                        return@LaunchedEffect
                    }
                }
            }
            // Reached only after all sixty polls returned neither approved nor denied.
            ticket = null
            onMessage("La solicitud caducó")
        } catch (e: CancellationException) {
            // Rethrown so cancellation by a ticket change or leaving the screen ends the loop
            // instead of being reported as a network error below.
            throw e
        } catch (e: Exception) {
            ticket = null
            onMessage(e.message ?: "Sin conexión")
        }
    }
    // busy is set before launching so the button disables at once and a second tap cannot start a
    // parallel request.
    val requestApproval: () -> Unit = {
        busy = true
        scope.launch {
            runCatching {
                api.requestAccess("login", username, "Android real", accountId = username)
            }.onSuccess {
                // Storing the ticket triggers the polling effect and shows the card; the code
                // field starts empty.
                ticket = it.jsonObject
                code = ""
            }
                .onFailure { onMessage(it.message ?: "Sin conexión") }
            // Runs after success or failure, so the button becomes usable again either way.
            busy = false
        }
    }
    OutlinedButton(requestApproval, Modifier.fillMaxWidth(), enabled = username.isNotBlank() && ticket == null && !busy) {
        Text("Entrar con aprobación desde el teléfono")
    }
    ticket?.let { approval ->
        Card {
            Column(Modifier.fillMaxWidth().padding(10.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The comparison number, the code and a new code; this screen keeps the polling, countdown and cancel.
                ApprovalCardContent(approval, scope, api, onMessage, countdownState, codeState, busyState, Present(ticketState, approval))
                TextButton({
                    scope.launch {
                        cancelTicket(api, approval)
                        // Clearing the ticket after the server call also cancels the polling
                        // effect.
                        ticket = null
                    }
                }, modifier = Modifier.fillMaxWidth()) { Text("Cancelar") }
            }
        }
    }
}
