package app.galnetor

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

// Account administration screen: user list, storage info and the form state for
// creating accounts and resetting passwords.
@Composable
fun AccountAdministration(
    api: AccountApi,
    onMessage: (String) -> Unit
) {
    val scope = rememberCoroutineScope()
    // Starts empty so the list renders before the first load.
    var users by remember { mutableStateOf(JsonArray(emptyList())) }
    var busy by remember { mutableStateOf(false) }
    var storage by remember { mutableStateOf(JsonObject(emptyMap())) }
    var name by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var quota by remember { mutableStateOf("") }
    var resetId by remember { mutableStateOf("") }
    var resetPassword by remember { mutableStateOf("") }

    // Fetches the user list and the storage summary from the server.
    suspend fun reload() {
        // jsonArray throws if the response is not an array; storage then keeps its previous value.
        users = api.request("/api/users").jsonArray
        storage = api.request("/api/storage").jsonObject
    }

    // Runs a server operation while marking the screen busy, then refreshes the data.
    fun action(block: suspend () -> Unit) {
        scope.launch {
            busy = true
            try {
                block()
                // Refresh only after the operation succeeds; a failure in block skips reload and
                // keeps the current data.
                reload()
            } catch (e: Exception) {
                onMessage(e.message ?: "No se pudo actualizar")
            } finally {
                // Cleared in finally so the screen leaves the busy state after both success and
                // failure.
                busy = false
            }
        }
    }
}
