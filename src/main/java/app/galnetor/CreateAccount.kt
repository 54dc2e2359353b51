/*
 * Creates an account from the form fields, then clears the name and password and reports success.
 */
package app.galnetor

import androidx.compose.runtime.MutableState

import io.ktor.http.HttpMethod

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

suspend fun createAccount(api: AccountApi, onMessage: (String) -> Unit
    , nameState: MutableState<String>
    , passwordState: MutableState<String>
    , quotaState: MutableState<String>) {
    // A non-numeric quota makes toInt throw before any request is sent, leaving the fields
    // untouched.
    api.request("/api/users", HttpMethod.Post, buildJsonObject { put("name", nameState.value); put("password", passwordState.value); put("quotaGb", quotaState.value.toInt()) })
    nameState.value = ""; passwordState.value = ""; onMessage("Cuenta creada")
}
