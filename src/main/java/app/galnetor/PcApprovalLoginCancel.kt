/*
 * Cancels a pending PC approval request on the server, using the ticket's id in the path and its
 * pollSecret in the body, then resets the caller's ticket and code state.
 */
package app.galnetor

import androidx.compose.runtime.MutableState
import io.ktor.http.HttpMethod
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/** Cancels the current ticket; the ticket and entered code are cleared in any case. */
suspend fun pcApprovalLoginCancel(api: AccountApi, current: JsonObject, onMessage: (String) -> Unit, ticket: MutableState<JsonObject?>, code: MutableState<String>) {
    // If id or pollSecret is missing from current, the !! throws here and the catch below reports
    // it.
    try {
        api.request(
            "/api/access/${current["id"]!!.jsonPrimitive.content}/cancel",
            HttpMethod.Post,
            buildJsonObject { put("pollSecret", current["pollSecret"]!!.jsonPrimitive.content) }
        )
    } catch (e: Exception) {
        onMessage(e.message ?: "La solicitud caducará automáticamente")
    } finally {
        ticket.value = null
        code.value = ""
    }
}
