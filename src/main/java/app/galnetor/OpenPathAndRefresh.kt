package app.galnetor

import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

// Switches the current path to the given one, then reloads the server state.
internal suspend fun openPathAndRefresh(filePath: String, pathDelegate: MutableState<String>, desktopHost: Boolean, addressDelegate: MutableState<String>, tokenDelegate: MutableState<String>, expectedServerIdDelegate: MutableState<String>, overviewDelegate: MutableState<in JsonObject>, storageDelegate: MutableState<in JsonObject>, networkDelegate: MutableState<in JsonObject>, reserveGbDelegate: MutableState<String>, reservePercentDelegate: MutableState<String>, sharedLimitGbDelegate: MutableState<String>, filesDelegate: MutableState<JsonArray>, onlineDelegate: MutableState<Boolean>) {
    // Set before refresh, which reads pathDelegate to choose what to list.
    pathDelegate.value = filePath
    refresh(desktopHost, addressDelegate, tokenDelegate, expectedServerIdDelegate, overviewDelegate, storageDelegate, networkDelegate, reserveGbDelegate, reservePercentDelegate, sharedLimitGbDelegate, pathDelegate, filesDelegate, onlineDelegate)
}
