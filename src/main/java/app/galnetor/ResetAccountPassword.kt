/*
 * Sets a new password for one account, then clears the password and the pending reset id.
 */
package app.galnetor

import androidx.compose.runtime.MutableState

import io.ktor.http.HttpMethod

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

suspend fun resetAccountPassword(api: AccountApi, id: String, onMessage: (String) -> Unit
    , resetPasswordState: MutableState<String>
    , resetIdState: MutableState<String?>) {
    api.request("/api/users/$id", HttpMethod.Put, buildJsonObject { put("password", resetPasswordState.value) })
    // Reached only if the request returns; a thrown error leaves both values set.
    resetPasswordState.value = ""; resetIdState.value = null
    onMessage("Contraseña restablecida")
}
