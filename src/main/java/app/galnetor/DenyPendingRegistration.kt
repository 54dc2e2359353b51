/*
 * Rejects one pending pairing request and then refreshes the shared pending list, keeping busy set
 * while the calls run.
 */
package app.galnetor

import androidx.compose.runtime.MutableState
import io.ktor.http.HttpMethod
import kotlinx.coroutines.CancellationException
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.jsonArray

private class DenyPendingRegistration(
    private val api: AccountApi,
    private val id: String,
    private val onMessage: (String) -> Unit,
    private val busy: MutableState<Boolean>,
    private val pending: MutableState<JsonArray>
) {
    suspend operator fun invoke() {
        busy.value = true
        try {
            api.request("/api/pairing/$id/deny", HttpMethod.Post)
            // Runs only if the deny call succeeded, so a failed deny leaves the old list shown.
            pending.value = api.request("/api/pairing/pending").jsonArray
        } catch (error: CancellationException) {
            // Cancellation passes through and is not turned into an error message.
            throw error
        } catch (error: Exception) {
            onMessage(error.message ?: "No se pudo rechazar")
        } finally {
            busy.value = false
        }
    }
}
