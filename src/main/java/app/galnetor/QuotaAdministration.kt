/*
 * Renders an account administration screen that lists accounts with their storage use, changes the
 * quota or active flag of non-admin accounts, and creates new accounts. All screen state is
 * remembered Compose state inside AccountAdministration. The LaunchedEffect fills users and
 * storage once, and every later change runs through action, which calls the api, refetches the
 * list, rebuilds StorageStats from it and reports the result through onMessage. QuotaRow and the
 * create card only raise callbacks and never call the api themselves.
 */
package app.galnetor

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/**
 * A null mib stands for the "Sin límite" choice and is passed unchanged to onQuota, and from there
 * to changeQuota.
 */
private data class QuotaChoice(val label: String, val mib: Long?)

/**
 * Used with String.matches, so the whole name must fit: 3 to 32 ASCII letters, digits, underscores
 * or hyphens. For example, "ab" fails and "ana_01" passes.
 */
private const val NAME_PATTERN = "[a-zA-Z0-9_-]{3,32}"

@Composable
fun AccountAdministration(
    api: AccountApi,
    modifier: Modifier = Modifier,
    onMessage: (String) -> Unit,
) {
    val scope = rememberCoroutineScope()
    var users by remember { mutableStateOf<List<UserSummary>?>(null) }
    var storage by remember { mutableStateOf<StorageStats?>(null) }
    var busy by remember { mutableStateOf(true) }
    var name by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    // The quota is kept as text and parsed only when the form is checked and submitted; the
    // default 20480 MiB equals the "20 GiB" menu choice.
    var quota by remember { mutableStateOf("20480") }

    // Runs an administrative call while marked busy, then reloads the account list and storage stats.
    fun action(block: suspend () -> Unit) {
        scope.launch {
            busy = true
            // runCatching also catches CancellationException, so onFailure rethrows it to let
            // cancellation propagate. If block throws, the reload is skipped and the previous
            // users and storage stay on screen.
            runCatching {
                block()
                users = api.listUsers()
                storage = StorageStats(users.orEmpty())
            }.onSuccess { onMessage("Operación administrativa completada") }.onFailure { if (it is CancellationException) throw it; onMessage("No se completó la operación: ${it.message ?: it.javaClass.simpleName}") }
            busy = false
        }
    }

    // The first load of the account list and storage stats; busy starts true until it ends.
    LaunchedEffect(api) {
        try {
            users = api.listUsers()
            storage = StorageStats(users.orEmpty())
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            onMessage("No se cargaron las cuentas: ${error.message ?: error.javaClass.simpleName}")
        }
        // This line is also reached after an ordinary failure. In that case users stays null, the
        // list is empty and StorageStatsBlock shows its placeholder.
        busy = false
    }

    Column(modifier.padding(18.dp)) {
        Text("Administración de cuentas", style = MaterialTheme.typography.titleMedium)
        StorageStatsBlock(storage)
        HorizontalDivider(Modifier.padding(vertical = 8.dp))
        LazyColumn(Modifier.weight(1f).fillMaxWidth()) {
            users.orEmpty().forEach { user ->
                item(user.id) {
                    QuotaRow(user, { mib ->
                        action {
                            api.changeQuota(user.id, mib)
                        }
                    }, { enabled ->
                        action {
                            api.setActive(user.id, enabled)
                        }
                    })
                }
            }
        }
        HorizontalDivider(Modifier.padding(vertical = 8.dp))
        Card {
            Column(Modifier.fillMaxWidth().padding(18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text("Crear cuenta", style = MaterialTheme.typography.titleMedium)
                OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth(), label = { Text("Usuario") }, singleLine = true)
                OutlinedTextField(password, { password = it }, Modifier.fillMaxWidth(), label = { Text("Clave inicial") }, visualTransformation = PasswordVisualTransformation(), singleLine = true)
                OutlinedTextField(quota, { quota = it }, Modifier.fillMaxWidth(), label = { Text("Cuota en MiB") }, singleLine = true)
                // A null or out-of-range parse fails the range check. For example, "0" or "abc"
                // disables the button and "100000" enables it. Checking busy stops a second create
                // from starting while any call runs.
                val enabled = !busy && name.matches(NAME_PATTERN.toRegex()) && password.length in 12..256 && quota.toIntOrNull() in 1..100_000
                Button({
                    action {
                        // The lambda runs inside the launched coroutine, so it reads name and
                        // quota as they are at that moment.
                        api.createUser(name, password, quota.toLongOrNull())
                        onMessage("Cuenta '$name' creada")
                    }
                }, enabled = enabled) { Text("Crear") }
            }
        }
        if (busy) CircularProgressIndicator()
    }
}

@Composable
private fun StorageStatsBlock(stats: StorageStats?) {
    Text("Almacenamiento del servidor:", style = MaterialTheme.typography.labelLarge)
    // stats is null until the first load succeeds, and it stays null if that load failed.
    if (stats == null) {
        Text("Sin datos hasta que cargue la lista de cuentas", style = MaterialTheme.typography.bodySmall)
        return
    }
    Text(
        "Total: ${formatBytes(stats.total.bytes)} en ${stats.total.folders} carpetas y ${stats.total.files} ficheros",
        style = MaterialTheme.typography.bodySmall,
    )
    stats.users.forEach { user ->
        Text(
            "- ${user.name}: ${formatBytes(user.usage.bytes)} en ${user.usage.folders} carpetas y ${user.usage.files} ficheros",
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

@Composable
private fun QuotaRow(user: UserSummary, onQuota: (Long?) -> Unit, onActive: (Boolean) -> Unit) {
    // Each mib value is the GiB count times 1024. For example, 5 GiB gives 5_120 and 100 GiB gives
    // 102_400.
    val options = remember {
        listOf(QuotaChoice("Sin límite", null), QuotaChoice("1 GiB", 1_024), QuotaChoice("5 GiB", 5_120), QuotaChoice("20 GiB", 20_480), QuotaChoice("100 GiB", 102_400))
    }
    val menu = remember { mutableStateOf(false) }
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(user.name + (if (user.isAdmin) " (admin)" else "") + if (user.active) "" else " (inactiva)", style = MaterialTheme.typography.bodyMedium)
            Text(quotaLabel(user.mebibytesQuota), style = MaterialTheme.typography.bodySmall)
            Text("Uso: ${formatBytes(user.usage.bytes)} / ${user.usage.folders} carpetas / ${user.usage.files} ficheros", style = MaterialTheme.typography.bodySmall)
        }
        // Admin accounts cannot be changed from this row: this button and the activate toggle are
        // both disabled for them.
        TextButton({ menu.value = true }, enabled = !user.isAdmin) { Text("Cuota") }
        DropdownMenu(menu.value, { menu.value = false }) {
            options.forEach { option ->
                DropdownMenuItem({ Text(option.label) }, onClick = {
                    menu.value = false; onQuota(option.mib)
                })
            }
        }
        // Sends the opposite of the current flag, so an active account sends false. The label
        // changes only after action reloads the list.
        OutlinedButton({ onActive(!user.active) }, enabled = !user.isAdmin) { Text(if (user.active) "Desactivar" else "Activar") }
    }
}
