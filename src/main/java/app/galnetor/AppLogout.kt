/*
 * Logs out by posting to the logout endpoint and then resetting local session state through
 * localLogout. The local reset happens whatever the outcome of the server call.
 */
package app.galnetor

import androidx.compose.runtime.MutableState
import io.ktor.http.HttpMethod
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

internal suspend fun appLogout(
    address: MutableState<String>,
    expectedServerId: MutableState<String?>,
    token: MutableState<String?>,
    clearSavedSession: MutableState<Boolean>,
    userId: MutableState<String?>,
    previousDevice: MutableState<VaultConnection?>,
    online: MutableState<Boolean>,
    overview: MutableState<JsonObject?>,
    storage: MutableState<JsonObject?>,
    network: MutableState<JsonObject?>,
    files: MutableState<JsonArray?>,
    console: MutableState<Pair<String, String>?>,
    path: MutableState<String>,
    tab: MutableState<String>,
    message: MutableState<String>
) {
    try {
        // There is no catch here: a failed request still propagates to the caller, but only after
        // the finally block has run.
        request(address, expectedServerId, token, "/api/logout", HttpMethod.Post)
    } finally {
        // The local session is cleared even when the server call fails.
        localLogout(clearSavedSession, token, userId, previousDevice, online, overview, storage, network, files, console, path, tab)
        // The status message is cleared on both the success and failure paths, so no earlier text
        // outlives the session.
        message.value = ""
    }
}
