/*
 * Switches to a newly accepted session and then asks the current connection to log out.
 * appAcceptSession receives the new session together with the shared state holders first. The
 * logout request is sent afterwards.
 */
package app.galnetor

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.MutableState
import io.ktor.http.HttpMethod
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

suspend fun sessionLogout(session: JsonObject?, item: LazyItemScope, desktopHost: Boolean, online: MutableState<Boolean>, overview: MutableState<JsonObject?>, storage: MutableState<JsonObject?>, network: MutableState<JsonObject?>, files: MutableState<JsonArray?>, token: MutableState<String>, userId: MutableState<String>, username: MutableState<String>, path: MutableState<String>, tab: MutableState<String>, address: MutableState<String>, expectedServerId: MutableState<String>, password: MutableState<String>, reserveGb: MutableState<String>, reservePercent: MutableState<String>, sharedLimitGb: MutableState<String>, message: MutableState<String>, clearSavedSession: MutableState<Boolean>, previousDevice: MutableState<VaultConnection?>, current: VaultConnection) {
    // This runs before the logout, so the new session is accepted even if the old connection
    // cannot be reached.
    appAcceptSession(desktopHost, online, overview, storage, network, files, token, userId, username, path, tab, address, expectedServerId, password, reserveGb, reservePercent, sharedLimitGb, message, clearSavedSession, previousDevice, session)
    // Logging out of the previous connection is best effort; failures are ignored.
    item.runCatching {
            AccountApi(current).request("/api/logout", HttpMethod.Post)
        }
}
