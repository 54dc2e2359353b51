/*
 * Toggles an account's enabled flag on the server.
 */
package app.galnetor

import io.ktor.http.HttpMethod

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

suspend fun setAccountEnabled(api: AccountApi, id: String, onMessage: (String) -> Unit
    , enabled: Boolean) {
    // The enabled argument is the current state, so true sends false and shows the suspension
    // message.
    api.request("/api/users/$id", HttpMethod.Put, buildJsonObject { put("enabled", !enabled) }); onMessage(if (enabled) "Cuenta suspendida y sesiones revocadas" else "Cuenta reactivada")
}
