/*
 * Provides a suspending entry point that passes a session object and the caller's Compose state
 * holders straight to acceptSession; its body matches acceptSessionFirst, so the two differ only
 * in name.
 */
package app.galnetor

import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

/**
 * Adds no logic of its own; every state change comes from acceptSession acting on the MutableState
 * holders the caller supplied.
 */
suspend fun acceptSessionSecond(
    session: JsonObject,
    desktopHost: Boolean,
    online: MutableState<Boolean>,
    overview: MutableState<JsonObject>,
    storage: MutableState<JsonObject>,
    network: MutableState<JsonObject>,
    files: MutableState<JsonArray>,
    token: MutableState<String>,
    userId: MutableState<String>,
    username: MutableState<String>,
    path: MutableState<String>,
    tab: MutableState<String>,
    address: MutableState<String>,
    expectedServerId: MutableState<String>,
    password: MutableState<String>,
    reserveGb: MutableState<String>,
    reservePercent: MutableState<String>,
    sharedLimitGb: MutableState<String>,
    message: MutableState<String>,
    clearSavedSession: MutableState<Boolean>,
    previousDevice: MutableState<VaultConnection?>,
) {
    // Named arguments keep each state bound to the matching parameter even though session is
    // declared first here and passed last, and several parameters share the same String type.
    acceptSession(
        desktopHost = desktopHost,
        online = online,
        overview = overview,
        storage = storage,
        network = network,
        files = files,
        token = token,
        userId = userId,
        username = username,
        path = path,
        tab = tab,
        address = address,
        expectedServerId = expectedServerId,
        password = password,
        reserveGb = reserveGb,
        reservePercent = reservePercent,
        sharedLimitGb = sharedLimitGb,
        message = message,
        clearSavedSession = clearSavedSession,
        previousDevice = previousDevice,
        session = session
    )
}
