/*
 * Builds a child path from the current folder and the typed name, posts it to the server, empties
 * the input and reloads through the shared refresh.
 */
package app.galnetor

import androidx.compose.runtime.MutableState
import io.ktor.http.HttpMethod
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

// Creates the folder typed by the user inside the current path, clears the input and reloads.
internal suspend fun createFolderAndRefresh(path: MutableState<String>, folder: MutableState<String>, address: MutableState<String>, expectedServerId: MutableState<String>, token: MutableState<String>, desktopHost: Boolean, overview: MutableState<in JsonObject>, storage: MutableState<in JsonObject>, network: MutableState<in JsonObject>, reserveGb: MutableState<String>, reservePercent: MutableState<String>, sharedLimitGb: MutableState<String>, files: MutableState<JsonArray>, online: MutableState<Boolean>) {
    // Blank parts are dropped, so path "docs" with folder "new" gives "docs/new", while an empty
    // path gives just "new" with no leading slash.
    val newPath = listOf(path.value, folder.value).filter { it.isNotBlank() }.joinToString("/")
    request(address, expectedServerId, token, "/api/folders", HttpMethod.Post, buildJsonObject { put("path", newPath) })
    folder.value = ""
    // The path itself is left unchanged, so the reload lists the parent folder.
    refresh(desktopHost, address, token, expectedServerId, overview, storage, network, reserveGb, reservePercent, sharedLimitGb, path, files, online)
}
