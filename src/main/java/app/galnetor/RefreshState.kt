/*
 * Gives the general state refresh its own name while delegating unchanged to appRefresh, so it
 * behaves exactly like refreshAfterAction.
 */
package app.galnetor

import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

/**
 * The thirteen arguments are passed by position, so swapping two of the same type, such as
 * reserveGb and sharedLimitGb, would still compile.
 */
suspend fun refreshState(desktopHost: Boolean, address: MutableState<String>, token: MutableState<String>, expectedServerId: MutableState<String>, overview: MutableState<JsonObject?>, storage: MutableState<JsonObject?>, network: MutableState<JsonObject?>, reserveGb: MutableState<String>, reservePercent: MutableState<String>, sharedLimitGb: MutableState<String>, path: MutableState<String>, files: MutableState<JsonArray?>, online: MutableState<Boolean>) = appRefresh(desktopHost, address, token, expectedServerId, overview, storage, network, reserveGb, reservePercent, sharedLimitGb, path, files, online)
