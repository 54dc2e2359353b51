/*
 * Runs the app's session flow as free functions over Compose state holders. acceptSession stores a
 * session answer from the PC into the token, user and server id states, then calls refresh.
 * refresh fills the overview, storage, network, settings fields and file list from four requests,
 * made one after another through request and AccountApi. localLogout resets those same states to
 * empty values. action launches any of these suspend blocks in a coroutine scope with a busy flag
 * and turns a failure into a message, while the app-prefixed functions pass their arguments
 * straight through.
 */
package app.galnetor

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import io.ktor.http.HttpMethod
import io.ktor.http.encodeURLQueryComponent
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * A non-null view of a nullable state, for the screens that hold their state as non-null: reads
 * give [empty] while the state is null, writes go to the same state.
 */
internal class Present<T : Any>(private val state: MutableState<T?>, private val empty: T) : MutableState<T> {
    /**
     * Reads fall back to empty without storing it, so the wrapped state stays null until a caller
     * assigns a value; a null state with empty = JsonObject(emptyMap()) reads as that empty object
     * on every read.
     */
    override var value: T
        get() = state.value ?: empty
        set(next) { state.value = next }
    /**
     * component1 and component2 let the holder be destructured as val (v, set); the setter assigns
     * through value, so it writes into the wrapped nullable state.
     */
    override fun component1(): T = value
    override fun component2(): (T) -> Unit = { value = it }
}

// One request to the PC with the session's token; AccountApi checks the server id first.
suspend fun request(address: MutableState<String>, expectedServerId: MutableState<out String?>, token: MutableState<out String?>, route: String, method: HttpMethod = HttpMethod.Get, body: JsonObject? = null): JsonElement =
    AccountApi(address.value, token.value.orEmpty(), expectedServerId.value.orEmpty()).request(route, method, body)

/**
 * Forwards unchanged to request, keeping the same defaults of GET and no body.
 */
suspend fun appRequest(address: MutableState<String>, expectedServerId: MutableState<out String?>, token: MutableState<out String?>, route: String, method: HttpMethod = HttpMethod.Get, body: JsonObject? = null): JsonElement =
    request(address, expectedServerId, token, route, method, body)

// /api/health must answer the expected server id, when one is known.
suspend fun verifyIdentity(address: MutableState<String>, expectedServerId: MutableState<out String?>) {
    // No token is given here, only the address and the expected server id, with a null id passed
    // as the empty string; the response is discarded, so the only effect is whatever the request
    // raises.
    AccountApi(address.value, serverId = expectedServerId.value.orEmpty()).request("/api/health")
}

// Loads the overview, the storage summary (its settings fill the reserve and limit fields), the
// network and the files of the current path. A failure marks the app offline and is rethrown.
suspend fun refresh(desktopHost: Boolean, address: MutableState<String>, token: MutableState<out String?>, expectedServerId: MutableState<out String?>, overview: MutableState<in JsonObject>, storage: MutableState<in JsonObject>, network: MutableState<in JsonObject>, reserveGb: MutableState<String>, reservePercent: MutableState<String>, sharedLimitGb: MutableState<String>, path: MutableState<String>, files: MutableState<in JsonArray>, online: MutableState<Boolean>) {
    // The four requests run in order, and each state is assigned as soon as its request returns,
    // so a failure midway leaves the earlier states updated and the later ones with their old
    // values.
    try {
        overview.value = request(address, expectedServerId, token, "/api/overview").jsonObject
        val summary = request(address, expectedServerId, token, "/api/storage").jsonObject
        storage.value = summary
        // The settings object is optional as a whole, but once present all three keys are
        // required: a missing one makes !! throw, and the catch below then marks the app offline;
        // values are kept as the primitive's text, so a JSON 7 becomes "7".
        summary["settings"]?.jsonObject?.let { settings ->
            reserveGb.value = settings["reserveGb"]!!.jsonPrimitive.content
            reservePercent.value = settings["reservePercent"]!!.jsonPrimitive.content
            sharedLimitGb.value = settings["limitGb"]!!.jsonPrimitive.content
        }
        network.value = request(address, expectedServerId, token, "/api/network").jsonObject
        // The path is query-encoded so that spaces, & or = in a folder name cannot break the query
        // string; an empty path asks for the root listing.
        files.value = request(address, expectedServerId, token, "/api/files?path=${path.value.encodeURLQueryComponent()}").jsonArray
        // online turns true only after all four requests have succeeded.
        online.value = true
    } catch (error: Exception) {
        online.value = false
        throw error
    }
}

/**
 * Passes every argument straight to refresh.
 */
suspend fun appRefresh(desktopHost: Boolean, address: MutableState<String>, token: MutableState<out String?>, expectedServerId: MutableState<out String?>, overview: MutableState<in JsonObject>, storage: MutableState<in JsonObject>, network: MutableState<in JsonObject>, reserveGb: MutableState<String>, reservePercent: MutableState<String>, sharedLimitGb: MutableState<String>, path: MutableState<String>, files: MutableState<in JsonArray>, online: MutableState<Boolean>) =
    refresh(desktopHost, address, token, expectedServerId, overview, storage, network, reserveGb, reservePercent, sharedLimitGb, path, files, online)

// Takes a session the PC answered (login, approval, registration, another account's files) and
// loads its home screen. Coming back to the previous device's session clears it.
suspend fun acceptSession(desktopHost: Boolean, online: MutableState<Boolean>, overview: MutableState<in JsonObject>, storage: MutableState<in JsonObject>, network: MutableState<in JsonObject>, files: MutableState<in JsonArray>, token: MutableState<in String>, userId: MutableState<in String>, username: MutableState<String>, path: MutableState<String>, tab: MutableState<String>, address: MutableState<String>, expectedServerId: MutableState<in String>, password: MutableState<String>, reserveGb: MutableState<String>, reservePercent: MutableState<String>, sharedLimitGb: MutableState<String>, message: MutableState<String>, clearSavedSession: MutableState<Boolean>, previousDevice: MutableState<VaultConnection?>, session: JsonObject?) {
    // requireNotNull throws IllegalArgumentException with this message, which action shows to the
    // user.
    val data = requireNotNull(session) { "El PC no devolvió una sesión" }
    val newToken = data["token"]!!.jsonPrimitive.content
    val serverId = data["serverId"]!!.jsonPrimitive.content
    token.value = newToken
    userId.value = data["userId"]!!.jsonPrimitive.content
    username.value = data["username"]!!.jsonPrimitive.content
    expectedServerId.value = serverId
    // The comparison is by token only: the saved previous-device connection is dropped when its
    // token equals the one just accepted, and otherwise stays so the user can return to it.
    if (previousDevice.value?.token == newToken) previousDevice.value = null
    password.value = ""
    path.value = ""
    tab.value = "home"
    clearSavedSession.value = false
    // New states holding the token and server id are passed because token and expectedServerId are
    // declared MutableState<in String>, which cannot be read back as String; if refresh throws,
    // the new token is already stored and the message below is not set.
    refresh(desktopHost, address, mutableStateOf(newToken), mutableStateOf(serverId), overview, storage, network, reserveGb, reservePercent, sharedLimitGb, path, files, online)
    message.value = "Sesión iniciada como ${username.value}"
}

/**
 * Passes every argument straight to acceptSession.
 */
suspend fun appAcceptSession(desktopHost: Boolean, online: MutableState<Boolean>, overview: MutableState<in JsonObject>, storage: MutableState<in JsonObject>, network: MutableState<in JsonObject>, files: MutableState<in JsonArray>, token: MutableState<in String>, userId: MutableState<in String>, username: MutableState<String>, path: MutableState<String>, tab: MutableState<String>, address: MutableState<String>, expectedServerId: MutableState<in String>, password: MutableState<String>, reserveGb: MutableState<String>, reservePercent: MutableState<String>, sharedLimitGb: MutableState<String>, message: MutableState<String>, clearSavedSession: MutableState<Boolean>, previousDevice: MutableState<VaultConnection?>, session: JsonObject?) =
    acceptSession(desktopHost, online, overview, storage, network, files, token, userId, username, path, tab, address, expectedServerId, password, reserveGb, reservePercent, sharedLimitGb, message, clearSavedSession, previousDevice, session)

// Forgets the session on this device; the saved copy is cleared by the app.
fun localLogout(clearSavedSession: MutableState<Boolean>, token: MutableState<in String>, userId: MutableState<in String>, previousDevice: MutableState<VaultConnection?>, online: MutableState<Boolean>, overview: MutableState<in JsonObject>, storage: MutableState<in JsonObject>, network: MutableState<in JsonObject>, files: MutableState<in JsonArray>, console: MutableState<Pair<String, String>?>, path: MutableState<String>, tab: MutableState<String>) {
    // Unlike acceptSession this is not suspend and sends no request, so only local state is reset.
    clearSavedSession.value = true
    token.value = ""
    userId.value = ""
    previousDevice.value = null
    online.value = false
    // Empty JSON values are stored rather than null, which the in-projected state types allow, so
    // screens reading them find no entries.
    overview.value = JsonObject(emptyMap())
    storage.value = JsonObject(emptyMap())
    network.value = JsonObject(emptyMap())
    files.value = JsonArray(emptyList())
    console.value = null
    path.value = ""
    tab.value = "home"
}

// Runs a block while busy; its failure becomes the message.
fun action(scope: CoroutineScope, busy: MutableState<Boolean>, message: MutableState<String>, block: suspend () -> Unit) {
    // launch returns at once; the block runs later in the given scope.
    scope.launch {
        // busy is set before the block starts and cleared in finally, so it goes back to false on
        // success, failure and cancellation alike.
        busy.value = true
        try {
            block()
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // An exception with a null message is shown as "Error".
            message.value = error.message ?: "Error"
        } finally {
            busy.value = false
        }
    }
}

internal typealias FileRowOpenFolderAction = OpenPathAction

// Refreshes after a file was moved, renamed or deleted.
internal fun FileManagementHandler(desktopHost: Boolean, address: MutableState<String>, token: MutableState<String>, expectedServerId: MutableState<out String?>, overview: MutableState<JsonObject?>, storage: MutableState<JsonObject?>, network: MutableState<JsonObject?>, reserveGb: MutableState<String>, reservePercent: MutableState<String>, sharedLimitGb: MutableState<String>, path: MutableState<String>, files: MutableState<JsonArray>, online: MutableState<Boolean>, scope: CoroutineScope, busy: MutableState<Boolean>, message: MutableState<String>): () -> Unit {
    // The reload block is built once here and reused each time the returned function is called.
    val reload = ServiceRefreshBlock(desktopHost, address, token, expectedServerId, overview, storage, network, reserveGb, reservePercent, sharedLimitGb, path, files, online)
    // Each call starts a new action, so the reload runs under the busy flag and any failure it
    // throws becomes the message.
    return { action(scope, busy, message, reload) }
}
