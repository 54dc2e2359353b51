/*
 * Shows two action buttons for a vault entry that open one shared AlertDialog, whose content is
 * picked by a string mode: empty means closed, "move" shows an editable destination, and "delete"
 * shows a warning worded differently for folders and files. The destination text is reset to the
 * entry's path each time the move dialog opens. The busy flag disables the buttons and blocks
 * dismissal whenever it is true, and it is handed to the confirm button together with scope,
 * connection and the callbacks. Separate helpers wrap AccountApi jobs in scope.accountAction, and
 * accountSize formats byte counts for display.
 */
package app.galnetor

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun FileManagementActions(
    connection: VaultConnection,
    path: String,
    name: String,
    directory: Boolean,
    onChanged: () -> Unit,
    onMessage: (String) -> Unit
) {
    val scope = rememberCoroutineScope()
    // An empty string keeps the dialog hidden, and any other value shows it.
    val mode = remember { mutableStateOf("") }
    // Keyed on path, so a new entry recreates this state from its own path and drops text typed
    // for the previous one.
    val destination = remember(path) { mutableStateOf(path) }
    val busy = remember { mutableStateOf(false) }
    TextButton(
        onClick = { openDestination(path, destination, mode) },
        enabled = !busy.value,
        content = { Text("Mover") }
    )
    TextButton(
        onClick = { mode.value = "delete" },
        enabled = !busy.value,
        content = { Text("Eliminar del dispositivo") }
    )
    if (mode.value.isNotEmpty()) {
        // While busy is true, tapping outside or pressing back leaves the dialog open.
        AlertDialog(
            onDismissRequest = { if (!busy.value) mode.value = "" },
            title = {
                Text(
                    if (mode.value == "move") "Renombrar o mover" else "Eliminar del PC"
                )
            },
            text = { fileDialogText(name, destination, directory, mode) },
            confirmButton = {
                fileDialogConfirmButton(
                    path,
                    scope,
                    connection,
                    destination,
                    onChanged,
                    onMessage,
                    busy,
                    mode
                )
            },
            dismissButton = {
                TextButton(
                    onClick = { mode.value = "" },
                    enabled = !busy.value,
                    content = { Text("Cancelar") }
                )
            }
        )
    }
}

/**
 * Resetting destination before switching mode keeps edits from a cancelled move from reappearing.
 */
private fun openDestination(
    path: String,
    destination: MutableState<String>,
    mode: MutableState<String>
) {
    destination.value = path
    mode.value = "move"
}

@Composable
private fun fileDialogText(
    name: String,
    destination: MutableState<String>,
    directory: Boolean,
    mode: MutableState<String>
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Only "delete" shows the warning text, and every other non-empty mode shows the text
        // field.
        if (mode.value == "delete") {
            Text(
                if (directory) {
                    "La carpeta, su cifrado local y sus copias exclusivas en Android desaparecerán."
                } else {
                    "El archivo se eliminará del catálogo y se reclamará espacio local; permanece disponible en el servidor."
                }
            )
        } else {
            // Each keystroke is written straight into destination, which the confirm button reads.
            OutlinedTextField(
                value = destination.value,
                onValueChange = { value -> destination.value = value },
                label = { Text(name) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )
        }
    }
}

/**
 * The button is enabled only when nothing is busy and the password length passes the check, so an
 * 11-character password leaves it disabled.
 */
@Composable
private fun accountAdministrationButton(
    scope: CoroutineScope,
    api: AccountApi,
    id: String,
    onMessage: (String) -> Unit,
    resetPassword: MutableState<String>,
    resetId: MutableState<String>,
    busy: MutableState<Boolean>,
    users: MutableState<List<String>>,
    storage: MutableState<String>
) {
    val enabled = !busy.value
    // New passwords must be between 12 and 256 characters long
    val passwordValid = resetPassword.value.length >= 12 && resetPassword.value.length <= 256
    // The lambda is rebuilt only when scope, api, onMessage or id change. The MutableState holders
    // are read when the button is clicked, so the lambda sees their current values.
    val onClick = remember(scope, api, onMessage, id) {
        {
            accountAdministrationReset(
                scope,
                api,
                onMessage,
                id,
                busy,
                resetPassword,
                resetId,
                users,
                storage
            )
        }
    }
    TextButton(
        onClick = onClick,
        enabled = enabled && passwordValid,
        content = { Text("Restablecer") }
    )
}

/**
 * Points the reset at a new account and clears any password typed for the previous one.
 */
private fun accountAdministrationClearReset(
    id: String,
    resetId: MutableState<String>,
    resetPassword: MutableState<String>
) {
    resetId.value = id
    resetPassword.value = ""
}

private fun accountAdministrationRefresh(
    scope: CoroutineScope,
    onMessage: (String) -> Unit,
    busy: MutableState<Boolean>,
    api: AccountApi,
    users: MutableState<List<String>>,
    storage: MutableState<String>
) {
    // Passes an empty block, so only the work accountAction itself does with api, users and
    // storage runs.
    scope.accountAction(onMessage, busy, api, users, storage) {}
}

private fun accountAdministrationReset(
    scope: CoroutineScope,
    api: AccountApi,
    onMessage: (String) -> Unit,
    id: String,
    busy: MutableState<Boolean>,
    resetPassword: MutableState<String>,
    resetId: MutableState<String>,
    users: MutableState<List<String>>,
    storage: MutableState<String>
) {
    scope.accountAction(onMessage, busy, api, users, storage) {
        accountResetJob(
            id,
            api,
            onMessage,
            resetPassword,
            resetId
        )
    }
}

private fun accountAdministrationOpen(
    scope: CoroutineScope,
    api: AccountApi,
    id: String,
    onOpen: (String) -> Unit,
    onMessage: (String) -> Unit,
    busy: MutableState<Boolean>
) {
    // Launches outside accountAction, so busy is handed to accountOpenJob directly.
    scope.launch { accountOpenJob(id, api, onOpen, onMessage, busy) }
}

private fun accountAdministrationToggle(
    api: AccountApi,
    id: String,
    onMessage: (String) -> Unit,
    enabled: Boolean,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    users: MutableState<List<String>>,
    storage: MutableState<String>
) {
    scope.accountAction(onMessage, busy, api, users, storage) {
        // A named id followed by positional arguments compiles only because id is already the
        // first parameter.
        accountToggleJob(id = id, enabled, api, onMessage)
    }
}

private fun accountAdministrationLimitAction(
    api: AccountApi,
    id: String,
    onMessage: (String) -> Unit,
    limit: MutableState<String>,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    users: MutableState<List<String>>,
    storage: MutableState<String>
) {
    scope.accountAction(onMessage, busy, api, users, storage) {
        accountLimitJob(api, id, onMessage, limit)
    }
}

/**
 * Divides by powers of 1024, and only gigabytes keep a decimal.
 */
fun accountSize(bytes: Long): String {
    val value: String
    if (bytes >= 1073741824) {
        // For example, 1610612736 bytes gives 1.5 before rounding, so the result is "1.5 GB".
        // Math.rint rounds exact ties to the even tenth.
        val rounded = Math.rint(bytes / 1073741824.0 * 10.0) / 10.0
        value = "$rounded GB"
    } else {

        // Integer division truncates, so 1572864 bytes, which is 1.5 MiB, shows as "1 MB".
        value = if (bytes >= 1048576) {
            "${bytes / 1048576} MB"
        } else {

            // For example, 1023 bytes falls through to "1023 B". Negative counts also end up in
            // the bytes branch unchanged.
            if (bytes >= 1024) {
                "${bytes / 1024} KB"
            } else {

                "$bytes B"
            }
        }
    }
    return value
}
