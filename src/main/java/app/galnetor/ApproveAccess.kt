/*
 * Approves a pending access request by signing its server-supplied signingMessage through
 * biometricSignature with the key under alias, then posting that signature and keyId to the
 * request's signature endpoint. Progress is reported through the shared busy flag, and the outcome
 * through onMessage.
 */
package app.galnetor

import android.content.Context
import androidx.compose.runtime.MutableState
import io.ktor.http.HttpMethod
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

internal suspend fun approveAccess(
    context: Context,
    alias: String,
    request: JsonObject,
    api: AccountApi,
    id: String,
    onMessage: (String) -> Unit,
    busy: MutableState<Boolean>,
    keyId: String,
    pending: MutableState<JsonObject?>,
) {
    // busy is set before any work and cleared in finally, so it ends false on success, failure or
    // cancellation.
    busy.value = true
    try {
        // A missing signingMessage throws here, and the generic Exception catch turns that into a
        // user message.
        val message = request["signingMessage"]!!.jsonPrimitive.content
        val signature = biometricSignature(
            context,
            alias,
            message,
        )
        api.request(
            "/api/access/$id/signature",
            HttpMethod.Post,
            buildJsonObject {
                put("keyId", keyId)
                put("signature", signature)
            },
        )
        // pending is cleared only after the POST returns, so a failed approval leaves the request
        // in place to retry.
        pending.value = null
        onMessage("Acceso aprobado")
    } catch (error: CancellationException) {
        // Rethrowing cancellation lets the coroutine stop normally instead of reporting it as an
        // error.
        throw error
    } catch (error: Exception) {
        onMessage(error.message ?: "No se pudo autorizar")
    } finally {
        busy.value = false
    }
}
