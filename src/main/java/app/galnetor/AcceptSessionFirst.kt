/*
 * Provides a suspending entry point that hands a received session object, together with the
 * desktopHost flag and the Compose state holders it may update, to acceptSession without
 * inspecting or changing any of them.
 */
package app.galnetor

import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

/**
 * Adds no logic of its own, so any state that acceptSession updates reaches callers through the
 * same MutableState holders passed in here.
 */
suspend fun acceptSessionFirst(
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
    // Arguments are passed by name, so session can come first in this signature but last in the
    // call, and reordering parameters on either side cannot mix up the many String states.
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
