package app.galnetor

import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

// Moves the current path up one folder, then reloads the server state.
internal suspend fun navigateUpAndRefresh(pathDelegate: MutableState<String>, desktopHost: Boolean, addressDelegate: MutableState<String>, tokenDelegate: MutableState<String>, expectedServerIdDelegate: MutableState<String>, overviewDelegate: MutableState<in JsonObject>, storageDelegate: MutableState<in JsonObject>, networkDelegate: MutableState<in JsonObject>, reserveGbDelegate: MutableState<String>, reservePercentDelegate: MutableState<String>, sharedLimitGbDelegate: MutableState<String>, filesDelegate: MutableState<JsonArray>, onlineDelegate: MutableState<Boolean>) {
    // No '/' means a top-level folder, so the fallback "" returns to the root: "docs/reports"
    // becomes "docs", "docs" becomes "". An empty path stays empty.
    pathDelegate.value = pathDelegate.value.substringBeforeLast('/', "")
    // Runs after the path update so the reload lists the parent folder.
    refresh(desktopHost, addressDelegate, tokenDelegate, expectedServerIdDelegate, overviewDelegate, storageDelegate, networkDelegate, reserveGbDelegate, reservePercentDelegate, sharedLimitGbDelegate, pathDelegate, filesDelegate, onlineDelegate)
}
