/*
 * Requests access to an account and hands the result to onOpen, with busy set to true meanwhile.
 */
package app.galnetor

import androidx.compose.runtime.MutableState

import io.ktor.http.HttpMethod

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

suspend fun openSession(api: AccountApi, id: String, onOpen: (JsonObject) -> Unit
    , onMessage: (String) -> Unit
    , busyState: MutableState<Boolean>) {
    busyState.value = true
    // A non-object response also throws here; finally clears busy on both success and failure.
    try { val data = api.request("/api/users/$id/access", HttpMethod.Post).jsonObject; onOpen(data) }
    catch (e: Exception) { onMessage(e.message ?: "No se pudo abrir la cuenta") } finally { busyState.value = false }
}
