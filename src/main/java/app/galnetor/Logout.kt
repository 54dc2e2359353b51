/*
 * Ends a session by asking the server to log out, then clears local session state whether or not
 * that call succeeds, and finally resets the username field.
 */
package app.galnetor

import androidx.compose.runtime.MutableState
import io.ktor.http.HttpMethod
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

suspend fun logout(
    address: MutableState<String>,
    expectedServerId: MutableState<String>,
    token: MutableState<String>,
    clearSavedSession: MutableState<Boolean>,
    userId: MutableState<String>,
    previousDevice: MutableState<VaultConnection?>,
    online: MutableState<Boolean>,
    overview: MutableState<JsonObject>,
    storage: MutableState<JsonObject>,
    network: MutableState<JsonObject>,
    files: MutableState<JsonArray>,
    console: MutableState<Pair<String, String>?>,
    path: MutableState<String>,
    tab: MutableState<String>,
    username: MutableState<String>,
) {
    try {
        // If this request throws, the finally block still runs, and the exception reaches the
        // caller only after local state has been cleared.
        request(address, expectedServerId, token, "/api/logout", HttpMethod.Post)
    } finally {
        localLogout(clearSavedSession, token, userId, previousDevice, online, overview, storage, network, files, console, path, tab)
        // localLogout does not receive username, so the field is reset here; logout itself leaves
        // address and expectedServerId untouched.
        username.value = "admin"
    }
}
