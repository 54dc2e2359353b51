/*
 * Sends the current and new passwords to the account endpoint while holding the busy flag. On
 * success it clears all three fields and notifies the caller; on failure it reports the error
 * text.
 */
package app.galnetor

import androidx.compose.runtime.MutableState
import io.ktor.http.HttpMethod
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

suspend fun changePassword(
    api: AccountApi,
    onPasswordChanged: () -> Unit,
    onMessage: (String) -> Unit,
    busy: MutableState<Boolean>,
    current: MutableState<String>,
    next: MutableState<String>,
    confirm: MutableState<String>,
) {
    busy.value = true
    try {
        api.request(
            "/api/account/password",
            HttpMethod.Post,
            buildJsonObject {
                put("currentPassword", current.value)
                // The confirm value is not sent in the request body.
                put("newPassword", next.value)
            },
        )
        // The fields are cleared only after the request returns without throwing.
        current.value = ""
        next.value = ""
        confirm.value = ""
        onPasswordChanged()
        onMessage("Contraseña cambiada. Inicia sesión otra vez.")
    } catch (error: Exception) {
        onMessage(error.message ?: "No se pudo cambiar")
    } finally {
        // Runs on success and on failure, so busy is reset even after an exception.
        busy.value = false
    }
}
