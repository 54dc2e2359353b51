package app.galnetor

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

/**
 * A no-argument callback fixed to one filePath at construction, so each instance always opens the
 * same path with the state it holds.
 */
internal class OpenPathAction(private val filePath: String, private val pathDelegate: MutableState<String>, private val desktopHost: Boolean, private val addressDelegate: MutableState<String>, private val tokenDelegate: MutableState<String>, private val expectedServerIdDelegate: MutableState<String>, private val overviewDelegate: MutableState<in JsonObject>, private val storageDelegate: MutableState<in JsonObject>, private val networkDelegate: MutableState<in JsonObject>, private val reserveGbDelegate: MutableState<String>, private val reservePercentDelegate: MutableState<String>, private val sharedLimitGbDelegate: MutableState<String>, private val filesDelegate: MutableState<JsonArray>, private val onlineDelegate: MutableState<Boolean>, private val scope: CoroutineScope, private val busyDelegate: MutableState<Boolean>, private val messageDelegate: MutableState<String>) : () -> Unit {
    override fun invoke() {
        // invoke cannot suspend, so the suspending open-and-refresh goes to action as a block,
        // with the scope and the busy and message states.
        action(scope, busyDelegate, messageDelegate) {
            openPathAndRefresh(filePath, pathDelegate, desktopHost, addressDelegate, tokenDelegate, expectedServerIdDelegate, overviewDelegate, storageDelegate, networkDelegate, reserveGbDelegate, reservePercentDelegate, sharedLimitGbDelegate, filesDelegate, onlineDelegate)
        }
    }
}
