/*
 * Signs in by biometrics through four AccountApi requests: start a ticket, fetch its message, post
 * the signature made under alias with keyId, then poll for the session. The outcome goes to
 * onSession or onMessage, busy spans the whole exchange, and a started ticket that gave no session
 * goes to cancelTicket. galneTorBiometricLogin turns the callbacks into a return value or
 * exception.
 */
package app.galnetor

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import io.ktor.http.HttpMethod
import java.util.concurrent.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

suspend fun biometricLogin(
    address: String,
    serverId: String,
    context: Context,
    alias: String,
    onSession: (JsonObject) -> Unit,
    onMessage: (String) -> Unit,
    busy: MutableState<Boolean>,
    username: String,
    keyId: String
) {
    busy.value = true
    val api = AccountApi(address, serverId = serverId)
    var challenge: JsonObject? = null
    var success = false
    try {
        api.secureAccess()
        val started = api.request(
            "/api/access/start",
            HttpMethod.Post,
            buildJsonObject {
                put("username", username)
                put("clientName", "Este teléfono")
            }
        ).jsonObject
        // Stored before id and pollSecret are read, so a start reply missing either one still has
        // its ticket cancelled in finally.
        challenge = started
        val id = started["id"]!!.jsonPrimitive.content
        val secret = started["pollSecret"]!!.jsonPrimitive.content
        // The pollSecret from the start reply is sent with both this message request and the final
        // poll.
        val message = api.request(
            "/api/access/$id/message",
            HttpMethod.Post,
            buildJsonObject {
                put("pollSecret", secret)
            }
        ).jsonObject["message"]!!.jsonPrimitive.content
        val signature = biometricSignature(context, alias, message)
        api.request(
            "/api/access/$id/signature",
            HttpMethod.Post,
            buildJsonObject {
                put("keyId", keyId)
                put("signature", signature)
            }
        )
        val response = api.request(
            "/api/access/$id/poll",
            HttpMethod.Post,
            buildJsonObject {
                put("pollSecret", secret)
            }
        ).jsonObject
        // Set before onSession runs, so an exception thrown by that callback is reported through
        // onMessage without cancelling the ticket.
        success = true
        onSession(response["session"]!!.jsonObject)
    } catch (error: CancellationException) {
        // Cancellation is rethrown instead of becoming a message, and finally still releases the
        // ticket and resets busy.
        throw error
    } catch (error: Exception) {
        onMessage(error.message ?: "No se pudo acceder con biometría")
    } finally {
        // Abandon a started ticket that never produced a session, even when cancelled.
        if (!success && challenge != null) {
            withContext(NonCancellable) {
                cancelTicket(api, challenge)
            }
        }
        busy.value = false
    }
}

/**
 * biometricLogin for a caller that takes the session as the result: a failure throws with the
 * reason.
 */
suspend fun galneTorBiometricLogin(context: Context, address: String, serverId: String, username: String, keyId: String): JsonObject {
    var session: JsonObject? = null
    var reason: String? = null
    // Uses a throwaway busy state and derives the key alias from address, serverId and username.
    biometricLogin(address, serverId, context, alias(address, serverId, username), { session = it }, { reason = it }, mutableStateOf(false), username, keyId)
    return session ?: throw IllegalStateException(reason)
}
