/*
 * Startup entry point that passes all its state holders to refresh, unchanged and in the same
 * order. It adds no behaviour of its own.
 */
package app.galnetor

import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

/**
 * With an expression body, the result type is inferred from refresh, so changing what refresh
 * returns also changes this function's signature.
 */
internal suspend fun appStartRefresh(
    desktopHost: Boolean,
    address: MutableState<String>,
    token: MutableState<String?>,
    expectedServerId: MutableState<String?>,
    overview: MutableState<JsonObject?>,
    storage: MutableState<JsonObject?>,
    network: MutableState<JsonObject?>,
    reserveGb: MutableState<String>,
    reservePercent: MutableState<String>,
    sharedLimitGb: MutableState<String>,
    path: MutableState<String>,
    files: MutableState<JsonArray?>,
    online: MutableState<Boolean>
) = refresh(desktopHost, address, token, expectedServerId, overview, storage, network, reserveGb, reservePercent, sharedLimitGb, path, files, online)
