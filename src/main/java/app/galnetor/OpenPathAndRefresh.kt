package app.galnetor

import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

// Switches the current path to the given one, then reloads the server state.
internal suspend fun openPathAndRefresh(filePath: String, path: MutableState<String>, desktopHost: Boolean, address: MutableState<String>, token: MutableState<String>, expectedServerId: MutableState<String>, overview: MutableState<in JsonObject>, storage: MutableState<in JsonObject>, network: MutableState<in JsonObject>, reserveGb: MutableState<String>, reservePercent: MutableState<String>, sharedLimitGb: MutableState<String>, files: MutableState<JsonArray>, online: MutableState<Boolean>) {
    // Set before refresh, which reads path to choose what to list.
    path.value = filePath
    refresh(desktopHost, address, token, expectedServerId, overview, storage, network, reserveGb, reservePercent, sharedLimitGb, path, files, online)
}
