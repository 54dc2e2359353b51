/*
 * Steps the current path up one level and reloads the server state for it.
 */
package app.galnetor

import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

// Moves the current path up one folder, then reloads the server state.
internal suspend fun navigateUpAndRefresh(path: MutableState<String>, desktopHost: Boolean, address: MutableState<String>, token: MutableState<String>, expectedServerId: MutableState<String>, overview: MutableState<in JsonObject>, storage: MutableState<in JsonObject>, network: MutableState<in JsonObject>, reserveGb: MutableState<String>, reservePercent: MutableState<String>, sharedLimitGb: MutableState<String>, files: MutableState<JsonArray>, online: MutableState<Boolean>) {
    // Cuts at the last slash, so "a/b/c" becomes "a/b", while a path with no slash, such as "a" or
    // "", becomes "", the top level.
    path.value = path.value.substringBeforeLast('/', "")
    // Runs after the path change, so refresh receives the new value.
    refresh(desktopHost, address, token, expectedServerId, overview, storage, network, reserveGb, reservePercent, sharedLimitGb, path, files, online)
}
