/*
 * Calls refresh with the current connection and view state, and posts a status message only if
 * that call finishes without throwing.
 */
package app.galnetor

import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

suspend fun restoreConnection(
    desktopHost: Boolean,
    address: MutableState<String>,
    token: MutableState<String>,
    expectedServerId: MutableState<String>,
    overview: MutableState<JsonObject>,
    storage: MutableState<JsonObject>,
    network: MutableState<JsonObject>,
    reserveGb: MutableState<String>,
    reservePercent: MutableState<String>,
    sharedLimitGb: MutableState<String>,
    path: MutableState<String>,
    files: MutableState<JsonArray>,
    online: MutableState<Boolean>,
    message: MutableState<String>,
) {
    // Arguments are positional, so their order must match refresh's parameters exactly; swapping
    // reserveGb and reservePercent would still compile.
    refresh(
        desktopHost,
        address,
        token,
        expectedServerId,
        overview,
        storage,
        network,
        reserveGb,
        reservePercent,
        sharedLimitGb,
        path,
        files,
        online
    )
    // Reached only when refresh returns normally; an exception leaves message unchanged.
    message.value = "Conexión restablecida"
}
