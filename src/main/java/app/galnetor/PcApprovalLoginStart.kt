/*
 * Begins a PC approval request: it calls api.secureAccess(), posts the username with a fixed
 * client name, and stores the response object as the ticket while busy is set.
 */
package app.galnetor

import androidx.compose.runtime.MutableState
import io.ktor.http.HttpMethod
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/** Requests a PC approval ticket for the user and clears the entered code. */
suspend fun pcApprovalLoginStart(api: AccountApi, onMessage: (String) -> Unit, busy: MutableState<Boolean>, username: String, ticket: MutableState<in JsonObject>, code: MutableState<String>) {
    busy.value = true
    try {
        // If this throws, no start request is sent and the error goes to onMessage.
        api.secureAccess()
        val response = api.request(
            "/api/access/start",
            HttpMethod.Post,
            buildJsonObject {
                put("username", username)
                put("clientName", "GalneTor escritorio")
            }
        )
        // jsonObject throws on a non-object response, leaving ticket unchanged.
        ticket.value = response.jsonObject
        code.value = ""
    } catch (e: Exception) {
        onMessage(e.message ?: "No se pudo solicitar acceso")
    } finally {
        busy.value = false
    }
}
