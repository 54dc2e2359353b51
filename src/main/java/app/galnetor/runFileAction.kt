/*
 * Performs a move or a permanent delete on a vault path through a new AccountApi built from the
 * connection. It holds the busy flag while it runs, then clears the mode, notifies the caller and
 * reports the outcome.
 */
package app.galnetor

import androidx.compose.runtime.MutableState
import io.ktor.http.HttpMethod
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

suspend fun runFileAction(
    connection: VaultConnection,
    onChanged: () -> Unit,
    onMessage: (String) -> Unit,
    busy: MutableState<Boolean>,
    mode: MutableState<String>,
    path: String,
    destination: MutableState<String>,
) {
    busy.value = true
    try {
        // The inner try turns exceptions into messages, and the outer finally resets busy even for
        // throwables the catch lets through.
        try {
            val api = AccountApi(connection)
            // Any mode other than "move", for example "copy", falls through to the delete request.
            if (mode.value == "move") api.request(
                "/api/files/move",
                HttpMethod.Post,
                buildJsonObject {
                    put("source", path)
                    put("destination", destination.value)
                },
            ) else api.request(
                "/api/files/delete",
                HttpMethod.Post,
                buildJsonObject {
                    put("path", path)
                    put("confirmPermanent", true)
                },
            )
            // The mode is cleared only after a successful request, so it stays set when the
            // request fails.
            mode.value = ""
            onChanged()
            onMessage("Operación completada")
        } catch (error: Exception) {
            onMessage(error.message ?: "No se pudo completar")
        }
    } finally {
        busy.value = false
    }
}
