/*
 * Cancels an earlier pairing ticket, if one exists, and then always hands control on to
 * onExisting.
 */
package app.galnetor

import io.ktor.http.HttpMethod
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive

private class CancelExistingRegistration(
    private val old: JsonObject?,
    private val onExisting: () -> Unit,
    private val api: AccountApi
) {
    suspend operator fun invoke() {
        old?.let {
            // Any failure here, such as a missing "id" or "pollSecret" key, is swallowed so
            // onExisting still runs.
            runCatching {
                val id = it["id"]!!.jsonPrimitive.content
                api.request("/api/pairing/$id/cancel", HttpMethod.Post, buildJsonObject { put("pollSecret", it["pollSecret"]!!) })
            }
        }
        onExisting()
    }
}
