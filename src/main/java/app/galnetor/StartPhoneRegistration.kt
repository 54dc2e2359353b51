/*
 * Starts a phone pairing request by sending the server's invitation together with the entered
 * username and device name. The returned ticket is stored in shared state, and any error text goes
 * to status.
 */
package app.galnetor

import androidx.compose.runtime.MutableState
import io.ktor.http.HttpMethod
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

private class StartPhoneRegistration(
    private val server: QrServer,
    private val api: AccountApi,
    private val busy: MutableState<Boolean>,
    private val username: MutableState<String>,
    private val device: MutableState<String>,
    private val ticket: MutableState<JsonObject?>,
    private val status: MutableState<String>
) {
    suspend operator fun invoke() {
        busy.value = true
        try {
            // The result is unused. If this call throws, the request is never sent and its message
            // lands in status.
            QrProtocol.address(server.address)
            val response = api.request(
                "/api/pairing/start",
                HttpMethod.Post,
                buildJsonObject {
                    put("invitation", server.invitation)
                    put("username", username.value)
                    put("deviceName", device.value)
                }
            )
            // jsonObject throws if the reply is not a JSON object, so status is set and ticket
            // stays unchanged.
            ticket.value = response.jsonObject
            // Clearing status on success removes error text left from an earlier attempt.
            status.value = ""
        } catch (error: Exception) {
            status.value = error.message ?: "No se pudo solicitar"
        } finally {
            busy.value = false
        }
    }
}
