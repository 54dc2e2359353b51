/*
 * Links a device key to a vault account behind a biometric check. enrollBiometric secures access
 * and derives a key alias from address, server id and username. It then confirms the user
 * biometrically, posts the public key with the password, and stores the returned key id locally.
 * Progress goes out through a busy flag and a message callback. galneTorRegisterBiometrics runs it
 * with throwaway state and turns a failure into an exception.
 */
package app.galnetor

import android.content.Context
import android.os.Build
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import io.ktor.http.HttpMethod
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

private suspend fun enrollBiometric(
    connection: VaultConnection,
    context: Context,
    onMessage: (String) -> Unit,
    busy: MutableState<Boolean>,
    password: MutableState<String>,
) {
    // busy stays true for the whole attempt and is reset in finally, whatever the outcome.
    busy.value = true
    try {
        val api = AccountApi(connection)
        api.secureAccess()
        val clientAlias = alias(connection.address, connection.serverId, connection.username)
        val publicKey = withContext(Dispatchers.IO) { encodedPublicKey(clientAlias) }
        biometricSignature(
            context,
            clientAlias,
            "GalneTor enrollment\n${connection.serverId}\n${connection.username}",
        )
        val response = api.request(
            "/api/access/keys",
            HttpMethod.Post,
            buildJsonObject {
                put("password", password.value)
                put("publicKey", publicKey)
                put("name", Build.MODEL.take(60))
            },
        ).jsonObject
        context.getSharedPreferences("galnetor-biometric", Context.MODE_PRIVATE)
            .edit()
            .putString(clientAlias, response["id"]!!.jsonPrimitive.content)
            .apply()
        password.value = ""
        onMessage("Biometría vinculada. Podrás usarla en el próximo acceso.")
    } catch (error: CancellationException) {
        // Cancellation is rethrown so that a cancelled coroutine stops instead of being shown as a
        // failure message.
        throw error
    } catch (error: Exception) {
        onMessage(error.message ?: "No se pudo vincular la biometría")
    } finally {
        busy.value = false
    }
}

/**
 * enrollBiometric for a caller that shows its own messages: a failure throws with the reason.
 * enrollBiometric clears the password only on success.
 */
suspend fun galneTorRegisterBiometrics(context: Context, connection: VaultConnection, password: String) {
    var reason: String? = null
    val entered = mutableStateOf(password)
    enrollBiometric(connection, context, { reason = it }, mutableStateOf(false), entered)
    // An empty password argument never throws, since success is read only from the cleared state.
    if (entered.value.isNotEmpty()) throw IllegalStateException(reason)
}
