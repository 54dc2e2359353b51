/*
 * Sends a new integer quota for one account and reports success.
 */
package app.galnetor

import androidx.compose.runtime.MutableState

import io.ktor.http.HttpMethod

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

suspend fun updateQuota(api: AccountApi, id: String, onMessage: (String) -> Unit
    , limitState: MutableState<String>) {
    // toInt throws on non-numeric text before the request is sent, and errors propagate to the
    // caller.
    api.request("/api/users/$id/quota", HttpMethod.Put, buildJsonObject { put("quotaGb", limitState.value.toInt()) }); onMessage("Cuota actualizada. El móvil la recibirá automáticamente.")
}
