/*
 * Private helpers for an account security screen that read and write Compose MutableState holders
 * and start coroutine work in a caller-supplied CoroutineScope. Each launcher returns at once, and
 * later results reach the screen only through the shared states and the onMessage callback.
 */
package app.galnetor

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

// State accessors for the account security screen.
private fun accountSecurityBusy(busy: MutableState<Boolean>): Boolean = busy.value
/**
 * Assigning the value notifies any composable that reads this state, so the screen redraws.
 */
private fun setAccountSecurityBusy(busy: MutableState<Boolean>, value: Boolean) { busy.value = value }
private fun accountSecurityCurrent(current: MutableState<String>): String = current.value
private fun setAccountSecurityCurrent(current: MutableState<String>, value: String) { current.value = value }
private fun accountSecurityNext(next: MutableState<String>): String = next.value
private fun setAccountSecurityNext(next: MutableState<String>, value: String) { next.value = value }
private fun accountSecurityConfirm(confirm: MutableState<String>): String = confirm.value
private fun setAccountSecurityConfirm(confirm: MutableState<String>, value: String) { confirm.value = value }
/**
 * JsonArray is read-only, so a changed key list has to be stored as a whole new array.
 */
private fun accountSecurityKeys(keys: MutableState<JsonArray>): JsonArray = keys.value
private fun setAccountSecurityKeys(keys: MutableState<JsonArray>, value: JsonArray) { keys.value = value }

// Shows the message, then reloads the key list in the background.
private fun accountSecurityTextEntered(
    scope: CoroutineScope,
    api: AccountApi,
    keys: MutableState<JsonArray>,
    onMessage: (String) -> Unit,
    text: String,
) = onMessage(text).also { scope.launch { accountSecurityRefreshKeys(api, keys) } }

/**
 * Returns before the revoke runs; the coroutine gets the same keys state and onMessage, so its
 * outcome shows up later.
 */
private fun accountSecurityKeyAction(
    scope: CoroutineScope,
    api: AccountApi,
    keys: MutableState<JsonArray>,
    onMessage: (String) -> Unit,
    key: JsonObject,
) { scope.launch { accountSecurityRevokeKey(api, onMessage, keys, key) } }

/**
 * The states are passed as holders, not values, so the launched call reads the fields when it
 * runs.
 */
private fun accountSecurityPasswordAction(
    scope: CoroutineScope,
    api: AccountApi,
    current: MutableState<String>,
    next: MutableState<String>,
    confirm: MutableState<String>,
    busy: MutableState<Boolean>,
    onMessage: (String) -> Unit,
    onPasswordChanged: () -> Unit,
) { scope.launch { accountSecurityChangePassword(api, current, next, confirm, busy, onMessage, onPasswordChanged) } }
