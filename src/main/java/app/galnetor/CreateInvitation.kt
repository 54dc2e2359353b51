/*
 * Requests a pairing invitation and writes it into MutableState holders supplied by the caller.
 */
package app.galnetor

import androidx.compose.runtime.MutableState
import io.ktor.http.HttpMethod
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

/**
 * busy stays true only during the request. On failure the message goes to onMessage and the
 * previous invitation is kept.
 */
suspend fun createInvitation(connection: VaultConnection, onMessage: (String) -> Unit, busy: MutableState<Boolean>, invitation: MutableState<JsonObject?>) {
    busy.value = true
    try {
        invitation.value = AccountApi(connection).request("/api/pairing/invitation", HttpMethod.Post).jsonObject
    } catch (error: Exception) {
        onMessage(error.message ?: "No se pudo crear la invitación")
    } finally {
        busy.value = false
    }
}
