/*
 * Renders the phone-approval step as a Compose column and hands each button press to a coroutine
 * launched on a caller-supplied scope, so composition never suspends. The typed digits, busy flag,
 * ticket and countdown live in MutableState holders owned by the caller. Those holders are passed
 * on to the suspend functions fetchTicket, verifyCode and fetchNewTicket, and this composable
 * recomposes whenever their values change.
 */
package app.galnetor

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive

private fun startTicketRequest(scope: CoroutineScope, api: AccountApi, onMessage: (String) -> Unit, busy: MutableState<Boolean>, username: String, ticket: MutableState<JsonObject>, code: MutableState<String>) {
    scope.launch { fetchTicket(api, onMessage, busy, username, ticket, code) }
}

private fun submitCode(scope: CoroutineScope, api: AccountApi, current: JsonObject, onMessage: (String) -> Unit, busy: MutableState<Boolean>, code: MutableState<String>) {
    scope.launch { verifyCode(api, current, onMessage, busy, code) }
}

private fun refreshTicket(scope: CoroutineScope, api: AccountApi, current: JsonObject, onMessage: (String) -> Unit, ticket: MutableState<JsonObject>, code: MutableState<String>) {
    scope.launch { fetchNewTicket(api, current, onMessage, ticket, code) }
}

@Composable
internal fun ColumnScope.ApprovalCardContent(current: JsonObject, scope: CoroutineScope, api: AccountApi, onMessage: (String) -> Unit, countdown: MutableState<Int>, code: MutableState<String>, busy: MutableState<Boolean>, ticket: MutableState<JsonObject>) {
    Column(Modifier.fillMaxWidth().padding(18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("Abre GalneTor en tu teléfono y revisa esta solicitud.")
        Text(
            "Número de comprobación: ${current["displayCode"]!!.jsonPrimitive.content}",
            style = MaterialTheme.typography.titleMedium
        )
        // Reading countdown.value here makes this text recompose on every countdown change.
        Text(
            "Aprueba con biometría o escribe el código de ocho dígitos que muestra el teléfono. Caduca en aproximadamente ${countdown.value} s."
        )
        OutlinedTextField(
            value = code.value,
            // Keep only digits, at most eight of them
            onValueChange = { code.value = it.filter(Char::isDigit).take(8) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Código de comprobación") },
            singleLine = true
        )
        // Enabled only with exactly eight digits and no check in flight; for example, seven typed
        // digits, or busy set to true, keep it disabled.
        Button(
            {
                submitCode(scope, api, current, onMessage, busy, code)
            },
            enabled = code.value.length == 8 && !busy.value
        ) { Text("Comprobar código") }
        TextButton(
            {
                // Unlike submission, this button stays enabled while busy is true and is not given
                // the busy flag.
                refreshTicket(scope, api, current, onMessage, ticket, code)
            }
        ) { Text("Generar código nuevo") }
    }
}
