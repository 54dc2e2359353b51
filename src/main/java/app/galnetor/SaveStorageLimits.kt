/*
 * Saves the storage reserve and shared limit to the server, reloads app state, and then reports
 * success. Each step runs only after the previous one returns.
 */
package app.galnetor

import androidx.compose.runtime.MutableState
import io.ktor.http.HttpMethod
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

suspend fun saveStorageLimits(reserveGb: MutableState<String>, reservePercent: MutableState<String>, sharedLimitGb: MutableState<String>, address: MutableState<String>, expectedServerId: MutableState<String>, token: MutableState<String>, desktopHost: Boolean, overview: MutableState<JsonObject?>, storage: MutableState<JsonObject?>, network: MutableState<JsonObject?>, path: MutableState<String>, files: MutableState<JsonArray?>, online: MutableState<Boolean>, message: MutableState<String>) {
        // Each field is parsed with toInt, so text such as "10.5" or an empty field throws
        // NumberFormatException before any request is sent.
        val payload = buildJsonObject {
            put("reserveGb", reserveGb.value.toInt())
            put("reservePercent", reservePercent.value.toInt())
            // The shared limit is sent under the key limitGb, not sharedLimitGb.
            put("limitGb", sharedLimitGb.value.toInt())
        }
        appRequest(address, expectedServerId, token, "/api/storage", HttpMethod.Put, payload)
        appRefresh(desktopHost, address, token, expectedServerId, overview, storage, network, reserveGb, reservePercent, sharedLimitGb, path, files, online)
        // This line is reached only if both calls return without throwing, so a failure leaves the
        // previous message in place.
        message.value = "Reserva y límite actualizados"
    }
