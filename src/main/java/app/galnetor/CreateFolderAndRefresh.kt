package app.galnetor

import androidx.compose.runtime.MutableState
import io.ktor.http.HttpMethod
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

// Creates the folder typed by the user inside the current path, clears the input and reloads.
internal suspend fun createFolderAndRefresh(pathDelegate: MutableState<String>, folderDelegate: MutableState<String>, addressDelegate: MutableState<String>, expectedServerIdDelegate: MutableState<String>, tokenDelegate: MutableState<String>, desktopHost: Boolean, overviewDelegate: MutableState<in JsonObject>, storageDelegate: MutableState<in JsonObject>, networkDelegate: MutableState<in JsonObject>, reserveGbDelegate: MutableState<String>, reservePercentDelegate: MutableState<String>, sharedLimitGbDelegate: MutableState<String>, filesDelegate: MutableState<JsonArray>, onlineDelegate: MutableState<Boolean>) {
    // Blank parts are dropped so the root gives "photos" rather than "/photos"; "docs" plus
    // "photos" gives "docs/photos". A blank name yields the current path itself.
    val newPath = listOf(pathDelegate.value, folderDelegate.value).filter { it.isNotBlank() }.joinToString("/")
    // If this call throws, the lines below are skipped, so the typed name stays in the input.
    request(addressDelegate, expectedServerIdDelegate, tokenDelegate, "/api/folders", HttpMethod.Post, buildJsonObject { put("path", newPath) })
    // Cleared only after the create request has returned.
    folderDelegate.value = ""
    refresh(desktopHost, addressDelegate, tokenDelegate, expectedServerIdDelegate, overviewDelegate, storageDelegate, networkDelegate, reserveGbDelegate, reservePercentDelegate, sharedLimitGbDelegate, pathDelegate, filesDelegate, onlineDelegate)
}
