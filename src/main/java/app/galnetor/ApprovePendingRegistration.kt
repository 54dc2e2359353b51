/*
 * Approves one pending pairing request on the account server with the quota the user entered, then
 * reloads the pending list into shared state and reports the outcome through onMessage while busy
 * is set.
 */
package app.galnetor

import androidx.compose.runtime.MutableState
import io.ktor.http.HttpMethod
import kotlinx.coroutines.CancellationException
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.put

private class ApprovePendingRegistration(
    private val api: AccountApi,
    private val id: String,
    private val onMessage: (String) -> Unit,
    private val busy: MutableState<Boolean>,
    private val quota: MutableState<String>,
    private val pending: MutableState<JsonArray>
) {
    suspend operator fun invoke() {
        busy.value = true
        try {
            // quota.value.toInt() throws on text like "10.5" or an empty field, so nothing is sent
            // and the error message is reported below.
            api.request("/api/pairing/$id/approve", HttpMethod.Post, buildJsonObject { put("quotaGb", quota.value.toInt()) })
            pending.value = api.request("/api/pairing/pending").jsonArray
            onMessage("Teléfono vinculado. Cuenta creada con ${quota.value} GB.")
        } catch (error: CancellationException) {
            // Cancellation is rethrown so it is not shown as a failure message.
            throw error
        } catch (error: Exception) {
            onMessage(error.message ?: "No se pudo vincular")
        } finally {
            // Runs on success, failure and cancellation alike, so the busy flag never stays set.
            busy.value = false
        }
    }
}
