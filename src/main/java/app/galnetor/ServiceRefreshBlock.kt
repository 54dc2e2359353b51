/*
 * Packages the arguments of a refresh call as a reusable suspend function object, so code
 * expecting a suspend () -> Unit can trigger a full reload without repeating them. The states are
 * held by reference, so each invoke sees their current values, not those at construction.
 */
package app.galnetor

import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

/**
 * The out variance on expectedServerId lets callers pass either a MutableState<String> or a
 * MutableState<String?>.
 */
internal class ServiceRefreshBlock(
    private val desktopHost: Boolean,
    private val address: MutableState<String>,
    private val token: MutableState<String>,
    private val expectedServerId: MutableState<out String?>,
    private val overview: MutableState<JsonObject?>,
    private val storage: MutableState<JsonObject?>,
    private val network: MutableState<JsonObject?>,
    private val reserveGb: MutableState<String>,
    private val reservePercent: MutableState<String>,
    private val sharedLimitGb: MutableState<String>,
    private val path: MutableState<String>,
    private val files: MutableState<JsonArray>,
    private val online: MutableState<Boolean>,
) : suspend () -> Unit {
    override suspend fun invoke() {
        refresh(
            desktopHost, address, token, expectedServerId, overview, storage, network, reserveGb, reservePercent,
            sharedLimitGb, path, files, online,
        )
    }
}
