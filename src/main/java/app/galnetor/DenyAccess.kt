/*
 * Denies access request id with a bare POST while holding the shared busy flag.
 */
package app.galnetor

import androidx.compose.runtime.MutableState
import io.ktor.http.HttpMethod
import kotlinx.serialization.json.JsonObject

internal suspend fun denyAccess(
    api: AccountApi,
    id: String,
    onMessage: (String) -> Unit,
    busy: MutableState<Boolean>,
    pending: MutableState<JsonObject?>,
) {
    busy.value = true
    try {
        api.request("/api/access/$id/deny", HttpMethod.Post)
        // Only a POST that completes without throwing clears pending, and success sends no
        // message.
        pending.value = null
    } catch (error: Exception) {
        onMessage(error.message ?: "No se pudo rechazar")
    } finally {
        busy.value = false
    }
}
