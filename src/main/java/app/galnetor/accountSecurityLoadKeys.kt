/*
 * Fetches the account's access keys into the shared state, keeping the previous list if the
 * request fails.
 */
package app.galnetor

import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.jsonArray

suspend fun accountSecurityLoadKeys(api: AccountApi, keys: MutableState<JsonArray>) {
    try {
        keys.value = api.request("/api/access/keys").jsonArray
    } catch (_: Throwable) {
    }
}
