/*
 * Renders the account security screen for one vault connection. It shows the account name, then
 * either the local master password control on desktop or biometric setup elsewhere, the linked
 * biometric keys with revoke buttons, and a password change form. Keys are fetched once per
 * connection through AccountApi. The setup, revoke and change handlers receive setter lambdas so
 * they can replace the key list or toggle busy without owning the Compose state.
 */
package app.galnetor

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

@Composable
fun AccountSecurity(
    connection: VaultConnection,
    desktop: Boolean,
    onPasswordChanged: () -> Unit,
    onMessage: (String) -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Keyed on connection, so a new connection gets a fresh AccountApi while recompositions reuse
    // the same one.
    val api = remember(connection) { AccountApi(connection) }
    var current by remember { mutableStateOf("") }
    var next by remember { mutableStateOf("") }
    var confirmation by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    // Starts empty, so the no-devices message shows until a load succeeds.
    var keys by remember { mutableStateOf(JsonArray(emptyList())) }
    // Load the linked biometric devices; any failure leaves the list as it is.
    LaunchedEffect(connection) {
        runCatching {
            // secureAccess runs first in the same block; if it throws, the keys request is
            // skipped.
            api.secureAccess()
            keys = api.request("/api/access/keys").jsonArray
        }
    }
    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Text("Seguridad de mi cuenta", style = MaterialTheme.typography.headlineSmall)
        Text("Cuenta: ${connection.username}")
        if (desktop) LocalMasterPasswordControl(connection, onPasswordChanged, onMessage)
        // The two conditions are complementary, so exactly one of the password control and the
        // biometric setup appears.
        if (!desktop) BiometricSetupControl(connection) { message ->
            handleBiometricSetup(onMessage, scope, api, { keys = it }, message)
        }
        Text("Dispositivos biométricos vinculados", style = MaterialTheme.typography.titleMedium)
        if (keys.isEmpty()) Text("No hay dispositivos vinculados, o la conexión no utiliza HTTPS.")
        keys.forEach { element ->
            val key = element.jsonObject
            Row(verticalAlignment = Alignment.Top) {
                // Each key object is read for a name field, whose primitive content becomes the
                // row label; the weight pushes the revoke button to the row's end.
                Text(key["name"]!!.jsonPrimitive.content, Modifier.weight(1f))
                // The whole key object and a list setter go to the handler, which can replace the
                // displayed list.
                TextButton({ handleKeyRemoval(scope, api, key, onMessage) { keys = it } }) { Text("Revocar") }
            }
        }
        Text("Cambiar contraseña", style = MaterialTheme.typography.titleMedium)
        OutlinedTextField(current, { current = it }, Modifier.fillMaxWidth(), label = { Text("Contraseña actual") }, visualTransformation = PasswordVisualTransformation(), singleLine = true)
        OutlinedTextField(next, { next = it }, Modifier.fillMaxWidth(), label = { Text("Nueva contraseña") }, visualTransformation = PasswordVisualTransformation(), singleLine = true)
        OutlinedTextField(confirmation, { confirmation = it }, Modifier.fillMaxWidth(), label = { Text("Confirmar nueva contraseña") }, visualTransformation = PasswordVisualTransformation(), singleLine = true)
        Text("Cambiarla cierra todas las sesiones y revoca los dispositivos biométricos. Tus archivos se conservan.", style = MaterialTheme.typography.bodySmall)
        // Enabled only when not busy, the current password is non-empty, the new one is 12 to 256
        // characters inclusive and equals the confirmation; for example, an 11-character password
        // keeps it disabled and 12 matching characters enable it.
        Button({ handlePasswordChange(scope, api, onPasswordChanged, onMessage, { busy = it }, current, next, confirmation) }, enabled = !busy && current.isNotEmpty() && next.length in 12..256 && next == confirmation) { Text("Cambiar contraseña") }
    }
}
