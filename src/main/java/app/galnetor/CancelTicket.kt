/*
 * Cancels an access ticket by posting its pollSecret to that ticket's cancel endpoint, and returns
 * the outcome as a Result instead of throwing.
 */
package app.galnetor

import io.ktor.http.HttpMethod
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

internal suspend fun cancelTicket(api: AccountApi, ticket: JsonObject?): Result<JsonElement> =
    runCatching {
        // A null ticket, or a missing id or pollSecret, throws inside runCatching and comes back
        // as a failed Result.
        val ticketId = ticket!!["id"]!!.jsonPrimitive.content
        val pollSecret = ticket["pollSecret"]!!.jsonPrimitive.content
        api.request(
            "/api/access/$ticketId/cancel",
            HttpMethod.Post,
            buildJsonObject { put("pollSecret", pollSecret) },
        )
    }
