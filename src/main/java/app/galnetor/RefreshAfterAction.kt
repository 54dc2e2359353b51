/*
 * Provides a refresh entry point for use after a user action. It forwards every argument, in the
 * same order, to appRefresh and returns whatever appRefresh returns.
 */
package app.galnetor

import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

/**
 * This adds no logic of its own, so any change to appRefresh's parameter list must be mirrored
 * here.
 */
suspend fun refreshAfterAction(desktopHost: Boolean, address: MutableState<String>, token: MutableState<String>, expectedServerId: MutableState<String>, overview: MutableState<JsonObject?>, storage: MutableState<JsonObject?>, network: MutableState<JsonObject?>, reserveGb: MutableState<String>, reservePercent: MutableState<String>, sharedLimitGb: MutableState<String>, path: MutableState<String>, files: MutableState<JsonArray?>, online: MutableState<Boolean>) = appRefresh(desktopHost, address, token, expectedServerId, overview, storage, network, reserveGb, reservePercent, sharedLimitGb, path, files, online)
