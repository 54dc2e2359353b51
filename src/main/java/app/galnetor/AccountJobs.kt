package app.galnetor

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import io.ktor.http.HttpMethod
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put

// Forms of the account screens' other versions joined to the calls and helpers that already exist.

private const val MIB = 1_048_576L

// The largest quota Accounts.kt assigns (100,000 GiB).
private const val LARGEST_QUOTA = 100_000L * 1_073_741_824L

/**
 * A null MiB quota is "Sin límite" (see QuotaChoice); it travels as the largest quota.
 */
internal fun quotaInBytes(mib: Long?) = mib?.times(MIB) ?: LARGEST_QUOTA

/**
 * The server reports only bytes, so the folder and file counts stay 0.
 */
data class AccountUsage(val bytes: Long, val folders: Long = 0, val files: Long = 0)

// One entry of /api/users. "usedBytes" is missing while the disk is unavailable.
data class UserSummary(val id: String, val name: String, val isAdmin: Boolean, val active: Boolean, val mebibytesQuota: Long?, val usage: AccountUsage) {
    constructor(user: JsonObject) : this(
        user["id"]!!.jsonPrimitive.content,
        user["name"]!!.jsonPrimitive.content,
        user["admin"]!!.jsonPrimitive.boolean,
        user["enabled"]!!.jsonPrimitive.boolean,
        user["quotaBytes"]!!.jsonPrimitive.long.takeIf { it < LARGEST_QUOTA }?.div(MIB),
        AccountUsage(user["usedBytes"]?.jsonPrimitive?.long ?: 0),
    )
}

// Each account's usage and their sum.
data class StorageStats(val users: List<UserSummary>) {
    val total = AccountUsage(users.sumOf { it.usage.bytes })
}

typealias StorageInfo = JsonObject

typealias ServerSession = JsonObject

fun formatBytes(bytes: Long) = accountSize(bytes)

fun quotaLabel(mib: Long?) = mib?.let { accountSize(it * MIB) } ?: "Sin límite"

/**
 * Runs an account call while busy and shows a failure, like Accounts.kt's action without its
 * reload.
 */
suspend fun runAccountActivity(busy: MutableState<Boolean>, onMessage: (String) -> Unit, block: suspend () -> Unit) {
    busy.value = true
    try {
        block()
    } catch (error: Exception) {
        onMessage(error.message ?: "Error")
    } finally {
        busy.value = false
    }
}

/**
 * Accounts.kt's action for the account helpers in FileManagementActions.kt, whose lists hold the
 * accounts and the storage summary as JSON text.
 */
fun CoroutineScope.accountAction(onMessage: (String) -> Unit, busy: MutableState<Boolean>, api: AccountApi, users: MutableState<List<String>>, storage: MutableState<String>, block: suspend () -> Unit) {
    launch {
        runAccountActivity(busy, onMessage) {
            block()
            users.value = api.users().map(JsonElement::toString)
            storage.value = api.storage().toString()
        }
    }
}

suspend fun accountResetJob(id: String, api: AccountApi, onMessage: (String) -> Unit, resetPassword: MutableState<String>, resetId: MutableState<String>) {
    // resetAccountPassword closes the dialog with a null id; the helpers in FileManagementActions.kt
    // mark it closed with "".
    resetAccountPassword(api, id, onMessage, resetPassword, mutableStateOf<String?>(id))
    resetId.value = ""
}

suspend fun accountOpenJob(id: String, api: AccountApi, onOpen: (String) -> Unit, onMessage: (String) -> Unit, busy: MutableState<Boolean>) =
    openSession(api, id, { onOpen(it.toString()) }, onMessage, busy)

suspend fun accountToggleJob(id: String, enabled: Boolean, api: AccountApi, onMessage: (String) -> Unit) = setAccountEnabled(api, id, onMessage, enabled)

suspend fun accountLimitJob(api: AccountApi, id: String, onMessage: (String) -> Unit, limit: MutableState<String>) = updateQuota(api, id, onMessage, limit)

// The confirm button of FileManagementActions' move or delete dialog.
@Composable
fun fileDialogConfirmButton(
    path: String,
    scope: CoroutineScope,
    connection: VaultConnection,
    destination: MutableState<String>,
    onChanged: () -> Unit,
    onMessage: (String) -> Unit,
    busy: MutableState<Boolean>,
    mode: MutableState<String>
) {
    TextButton(
        onClick = { scope.launch { runFileAction(connection, onChanged, onMessage, busy, mode, path, destination) } },
        enabled = !busy.value && (mode.value != "move" || (destination.value.isNotBlank() && destination.value != path)),
        content = { Text(if (mode.value == "move") "Mover" else "Eliminar") }
    )
}

// runFileAction's routes; a failure throws.
suspend fun VaultConnection.moveFile(path: String, destination: String) =
    AccountApi(this).request("/api/files/move", HttpMethod.Post, buildJsonObject { put("source", path); put("destination", destination) })

suspend fun VaultConnection.deleteFile(path: String) =
    AccountApi(this).request("/api/files/delete", HttpMethod.Post, buildJsonObject { put("path", path); put("confirmPermanent", true) })

suspend fun accountSecurityRefreshKeys(api: AccountApi, keys: MutableState<JsonArray>) = accountSecurityLoadKeys(api, keys)

suspend fun accountSecurityRevokeKey(api: AccountApi, onMessage: (String) -> Unit, keys: MutableState<JsonArray>, key: JsonObject) = revokeAccountKey(api, key, onMessage, keys)

suspend fun accountSecurityChangePassword(
    api: AccountApi,
    current: MutableState<String>,
    next: MutableState<String>,
    confirm: MutableState<String>,
    busy: MutableState<Boolean>,
    onMessage: (String) -> Unit,
    onPasswordChanged: () -> Unit,
) = changePassword(api, onPasswordChanged, onMessage, busy, current, next, confirm)

/**
 * A state whose writes go to a setter, so the state-taking helpers serve AccountSecurity's
 * `var x by remember` fields.
 */
private class AccountSetterState<T>(initial: T, private val onSet: (T) -> Unit) : MutableState<T> {
    override var value: T = initial
        set(value) {
            field = value
            onSet(value)
        }
    override fun component1() = value
    override fun component2(): (T) -> Unit = { value = it }
}

// Shows the message, then reloads the key list in the background.
fun handleBiometricSetup(onMessage: (String) -> Unit, scope: CoroutineScope, api: AccountApi, setKeys: (JsonArray) -> Unit, message: String) {
    onMessage(message)
    scope.launch { accountSecurityLoadKeys(api, AccountSetterState(JsonArray(emptyList()), setKeys)) }
}

fun handleKeyRemoval(scope: CoroutineScope, api: AccountApi, key: JsonObject, onMessage: (String) -> Unit, setKeys: (JsonArray) -> Unit) {
    scope.launch { revokeAccountKey(api, key, onMessage, AccountSetterState(JsonArray(emptyList()), setKeys)) }
}

fun handlePasswordChange(
    scope: CoroutineScope,
    api: AccountApi,
    onPasswordChanged: () -> Unit,
    onMessage: (String) -> Unit,
    setBusy: (Boolean) -> Unit,
    current: String,
    next: String,
    confirmation: String,
) {
    scope.launch { changePassword(api, onPasswordChanged, onMessage, AccountSetterState(false, setBusy), mutableStateOf(current), mutableStateOf(next), mutableStateOf(confirmation)) }
}

suspend fun fetchTicket(api: AccountApi, onMessage: (String) -> Unit, busy: MutableState<Boolean>, username: String, ticket: MutableState<JsonObject>, code: MutableState<String>) =
    pcApprovalLoginStart(api, onMessage, busy, username, ticket, code)

suspend fun verifyCode(api: AccountApi, current: JsonObject, onMessage: (String) -> Unit, busy: MutableState<Boolean>, code: MutableState<String>) =
    pcApprovalLoginCode(api, current, onMessage, busy, code)

// Cancels the current ticket and puts a new one for the same user in its place.
suspend fun fetchNewTicket(api: AccountApi, current: JsonObject, onMessage: (String) -> Unit, ticket: MutableState<JsonObject>, code: MutableState<String>) {
    pcApprovalLoginCancel(api, current, onMessage, mutableStateOf<JsonObject?>(current), code)
    fetchTicket(api, onMessage, mutableStateOf(false), current["username"]!!.jsonPrimitive.content, ticket, code)
}
