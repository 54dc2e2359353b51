/*
 * Checks that the stored address reaches a GalneTor server. Identity is verified first, then the
 * health endpoint is queried, and the status message changes only if both steps succeed.
 */
package app.galnetor

import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

internal suspend fun appCheckServer(
    address: MutableState<String>,
    expectedServerId: MutableState<String?>,
    token: MutableState<String?>,
    message: MutableState<String>
) {
    verifyIdentity(address, expectedServerId)
    val health = request(address, expectedServerId, token, "/api/health")
    // A missing or different message field makes check throw IllegalStateException, so the status
    // message stays unchanged.
    check(health.jsonObject["message"]?.jsonPrimitive?.content == "GalneTor disponible") { "Esta dirección no corresponde a GalneTor" }
    message.value = "Servidor GalneTor accesible desde este dispositivo. Ya puedes iniciar sesión."
}
