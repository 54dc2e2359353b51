/*
 * Logs in by posting the current username and password to the login endpoint and passing the
 * reply, with every state holder, to acceptSession. This function reads the current field values
 * but writes no state itself.
 */
package app.galnetor

import androidx.compose.runtime.MutableState
import io.ktor.http.HttpMethod
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

internal suspend fun appLogin(
    username: MutableState<String>,
    password: MutableState<String>,
    address: MutableState<String>,
    expectedServerId: MutableState<String?>,
    token: MutableState<String?>,
    desktopHost: Boolean,
    online: MutableState<Boolean>,
    overview: MutableState<JsonObject?>,
    storage: MutableState<JsonObject?>,
    network: MutableState<JsonObject?>,
    files: MutableState<JsonArray?>,
    userId: MutableState<String?>,
    path: MutableState<String>,
    tab: MutableState<String>,
    reserveGb: MutableState<String>,
    reservePercent: MutableState<String>,
    sharedLimitGb: MutableState<String>,
    message: MutableState<String>,
    clearSavedSession: MutableState<Boolean>,
    previousDevice: MutableState<VaultConnection?>
) {
    // The values are read once, when the body is built, so edits made to the fields during the
    // request are not sent.
    val body = buildJsonObject {
        put("username", username.value)
        put("password", password.value)
    }
    // Any exception from request propagates before acceptSession runs, so a failed login reaches
    // none of the state passed on below.
    val response = request(address, expectedServerId, token, "/api/login", HttpMethod.Post, body)
    // jsonObject throws IllegalArgumentException if the reply is not a JSON object, so an array or
    // primitive reply also aborts the login.
    acceptSession(desktopHost, online, overview, storage, network, files, token, userId, username, path, tab, address, expectedServerId, password, reserveGb, reservePercent, sharedLimitGb, message, clearSavedSession, previousDevice, response.jsonObject)
}
