/*
 * Sends the user's code for a pending approval ticket, authenticated by its pollSecret, while busy
 * marks the request in flight.
 */
package app.galnetor

import androidx.compose.runtime.MutableState
import io.ktor.http.HttpMethod
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/** Submits the entered code for the current ticket, then clears it. */
suspend fun pcApprovalLoginCode(api: AccountApi, current: JsonObject, onMessage: (String) -> Unit, busy: MutableState<Boolean>, code: MutableState<String>) {
    busy.value = true
    try {
        api.request(
            "/api/access/${current["id"]!!.jsonPrimitive.content}/code",
            HttpMethod.Post,
            buildJsonObject {
                put("pollSecret", current["pollSecret"]!!.jsonPrimitive.content)
                put("code", code.value)
            }
        )
        // Only reached when request did not throw, so a rejected code stays in the field to
        // correct.
        code.value = ""
    } catch (e: Exception) {
        onMessage(e.message ?: "Código no válido")
    } finally {
        // Reset in finally so busy never stays true after a failure.
        busy.value = false
    }
}
