/*
 * Renders one service's card from its JSON object: a name, a description, a running or stopped
 * line with the port, and, for admins, a start/stop button plus a console button for game
 * services. Most of the MutableState parameters are not shown here. They are passed through so
 * that a click can send the request and then reload the shared screen state through refresh. A
 * missing name, description, running or kind key throws during composition, and a missing id
 * throws only when a button is clicked.
 */
package app.galnetor

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Terminal
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import io.ktor.http.HttpMethod
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.jsonPrimitive

@Composable
internal fun ColumnScope.ServiceCardContent(
    service: JsonObject,
    canAdmin: Boolean,
    scope: CoroutineScope,
    address: MutableState<String>,
    expectedServerId: MutableState<String?>,
    desktopHost: Boolean,
    token: MutableState<String>,
    overview: MutableState<JsonObject?>,
    storage: MutableState<JsonObject?>,
    network: MutableState<JsonObject?>,
    reserveGb: MutableState<String>,
    reservePercent: MutableState<String>,
    sharedLimitGb: MutableState<String>,
    path: MutableState<String>,
    files: MutableState<JsonArray>,
    online: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    message: MutableState<String>,
    console: MutableState<Pair<String, String>?>,
) {
    Column(
        modifier = Modifier.padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(service["name"]!!.jsonPrimitive.content, fontSize = 21.sp)
        Text(service["description"]!!.jsonPrimitive.content)
        // A single reading of running sets the status text, its color, the button label and the
        // endpoint the click calls, so the action matches what the card showed when it was drawn.
        val running = service["running"]!!.jsonPrimitive.boolean
        // The port is interpolated from the raw JSON element, not its content, so it appears in
        // its JSON form.
        Text(
            (if (running) "En ejecución" else "Detenido") + " • Puerto ${service["port"]}",
            color = if (running) {
                colors.primary
            } else {
                MaterialTheme.colorScheme.onSurfaceVariant
            },
        )
        if (canAdmin) {
            // Disabled while busy; the start or stop request and the refresh run in the caller's
            // scope, so they outlive this click.
            Button(
                onClick = {
                    action(scope, busy, message) {
                        // The path is built from the id and the shown state: id "mc" while running
                        // gives /api/services/mc/stop. Refresh is called only after request
                        // returns, so the reload reflects the change.
                        request(address, expectedServerId, token, "/api/services/${service["id"]!!.jsonPrimitive.content}/${if (running) "stop" else "start"}", HttpMethod.Post)
                        refresh(
                            desktopHost, address, token, expectedServerId, overview, storage, network, reserveGb,
                            reservePercent, sharedLimitGb, path, files, online,
                        )
                    }
                },
                enabled = !busy.value,
            ) {
                Text(if (running) "Detener" else "Iniciar")
            }
        }
        // The kind key is read before canAdmin is checked, so every service needs it even when the
        // user is not an admin.
        if (service["kind"]!!.jsonPrimitive.content == "game" && canAdmin) {
            TextButton(
                onClick = {
                    console.value = service["id"]!!.jsonPrimitive.content to
                        service["name"]!!.jsonPrimitive.content
                },
            ) {
                Icon(Icons.Rounded.Terminal, null)
                Spacer(Modifier.width(6.dp))
                Text("Consola")
            }
        }
    }
}
