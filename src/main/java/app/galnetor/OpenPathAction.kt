/*
 * Wraps opening a fixed path as a no-argument callback: construction captures the target and the
 * shared state, and each invoke passes openPathAndRefresh to action along with scope, busy and
 * message.
 */
package app.galnetor

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

/**
 * filePath is fixed per instance, so each target path needs its own action object.
 */
internal class OpenPathAction(private val filePath: String, private val path: MutableState<String>, private val desktopHost: Boolean, private val address: MutableState<String>, private val token: MutableState<String>, private val expectedServerId: MutableState<String>, private val overview: MutableState<in JsonObject>, private val storage: MutableState<in JsonObject>, private val network: MutableState<in JsonObject>, private val reserveGb: MutableState<String>, private val reservePercent: MutableState<String>, private val sharedLimitGb: MutableState<String>, private val files: MutableState<JsonArray>, private val online: MutableState<Boolean>, private val scope: CoroutineScope, private val busy: MutableState<Boolean>, private val message: MutableState<String>) : () -> Unit {
    override fun invoke() {
        action(scope, busy, message) {
            // The suspend call runs inside the block given to action rather than directly in
            // invoke, because invoke is not a suspend function.
            openPathAndRefresh(filePath, path, desktopHost, address, token, expectedServerId, overview, storage, network, reserveGb, reservePercent, sharedLimitGb, files, online)
        }
    }
}
