/*
 * Deletes one access key by its id, reloads the full key list into shared state, and reports
 * success or the error text.
 */
package app.galnetor

import androidx.compose.runtime.MutableState
import io.ktor.http.HttpMethod
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive

suspend fun revokeAccountKey(
    api: AccountApi,
    key: JsonObject,
    onMessage: (String) -> Unit,
    keys: MutableState<JsonArray>,
) {
    try {
        // A key with no "id" field throws here, so the catch reports the generic fallback message.
        api.request("/api/access/keys/${key["id"]!!.jsonPrimitive.content}", HttpMethod.Delete)
        keys.value = api.request("/api/access/keys").jsonArray
        onMessage("Dispositivo revocado")
    } catch (error: Exception) {
        onMessage(error.message ?: "No se pudo revocar")
    }
}
