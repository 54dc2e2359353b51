/*
 * Builds a Compose screen for administering vault accounts: creating, renaming, setting quotas,
 * roles and status, resetting passwords, deleting, and moving one batch of files to the PC. Every
 * server call goes through an AccountApi built from the connection and is wrapped by the local
 * action helper. That helper raises busy, runs the request, then replaces the account list and
 * storage summary with fresh server JSON. Per-account edits live in remembered state tied to the
 * account id and to the server value they started from, so a reload that changes a value discards
 * the unsaved edit.
 */
package app.galnetor

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpTimeout
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long

/**
 * Redirects are not followed, connecting may take up to 5 seconds, and a whole request may take up
 * to 10 seconds.
 */
val accountClient = HttpClient {
    followRedirects = false
    install(HttpTimeout) { connectTimeoutMillis = 5_000; requestTimeoutMillis = 10_000 }
}

/**
 * onOpen receives the selected account's JSON object, onMessage receives error or confirmation
 * text, and a change to storageSettings triggers a reload.
 */
@Composable
fun AccountAdministration(connection: VaultConnection, onOpen: (JsonObject) -> Unit, onMessage: (String) -> Unit, storageSettings: JsonElement? = null) {
    val scope = rememberCoroutineScope()
    // A new connection builds a new AccountApi; recompositions reuse the existing one.
    val api = remember(connection) { AccountApi(connection) }
    var users by remember { mutableStateOf(JsonArray(emptyList())) }
    var busy by remember { mutableStateOf(false) }
    var storage by remember { mutableStateOf<JsonObject?>(null) }
    var name by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var quota by remember { mutableStateOf("10") }
    // A non-null id opens the password reset dialog at the end of this composable for that
    // account.
    var resetId by remember { mutableStateOf<String?>(null) }
    var resetPassword by remember { mutableStateOf("") }
    // Runs a request while busy, then reloads the accounts and the storage summary.
    fun action(block: suspend () -> Unit) {
        scope.launch {
            busy = true
            try {
                block()
                users = api.users()
                storage = api.storage()
            } catch (error: Exception) {
                onMessage(error.message ?: "Error")
            } finally {
                busy = false
            }
        }
    }
    // Runs an empty action to load accounts and storage, again whenever the connection or the
    // storage settings that the app last read change.
    LaunchedEffect(connection, storageSettings) { action {} }
    Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
        Text("Cuentas y almacenamiento", style = MaterialTheme.typography.headlineSmall)
        Text("Asigna una cuota a cada cuenta. El espacio asignado no crea capacidad física: el PC mantiene su reserva y comprueba el disco antes de recibir archivos.")
        // Only enabled non-admin accounts count toward assigned space; an account missing either
        // flag is still counted.
        val normalUsers = users.map(JsonElement::jsonObject).filterNot { it["admin"]?.jsonPrimitive?.boolean == true || it["enabled"]?.jsonPrimitive?.boolean == false }
        // Each counted account must carry quotaBytes, or this line throws during composition.
        val assigned = normalUsers.sumOf { it["quotaBytes"]!!.jsonPrimitive.long }
        // The limit is converted from GiB to bytes, so limitGb 50 gives 53,687,091,200; without a
        // storage summary it is 0.
        val limitBytes = (storage?.get("settings")?.jsonObject?.get("limitGb")?.jsonPrimitive?.long ?: 0L) * 1_073_741_824L
        Notice("Distribución actual", "${users.size} cuentas · ${accountSize(assigned)} asignados a cuentas personales. Límite compartido: ${accountSize(limitBytes)}. Disponible ahora en el PC: ${accountSize(storage?.get("receiveBytes")?.jsonPrimitive?.long ?: 0L)}.")
        // A limit of 0 means none is known, so the over-assignment warning appears only when a
        // positive limit exists.
        if (limitBytes > 0 && assigned > limitBytes) Text("La suma de cuotas supera el límite compartido. Todo ese espacio no estará disponible simultáneamente; ajusta las cuotas o el límite del PC.", color = MaterialTheme.colorScheme.error)
        Card { Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text("Crear cuenta", style = MaterialTheme.typography.titleMedium)
            OutlinedTextField(name, { name = it }, label = { Text("Nombre de usuario") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
            OutlinedTextField(password, { password = it }, label = { Text("Contraseña temporal") }, visualTransformation = PasswordVisualTransformation(), modifier = Modifier.fillMaxWidth(), singleLine = true)
            // Input keeps only digits and at most five of them, so the typed quota stays at or
            // below 99,999.
            OutlinedTextField(quota, { quota = it.filter(Char::isDigit).take(5) }, label = { Text("Cuota personal (GiB)") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
            Button({ action {
                // A blank field parses as 0 and is raised to 1 GiB, while "20" becomes
                // 21,474,836,480 bytes.
                val quotaBytes = (quota.toLongOrNull() ?: 0).coerceIn(1, 100_000) * 1_073_741_824L
                api.create(name, password, quotaBytes)
                // The form is cleared only after create succeeds, because a thrown error leaves
                // this block early.
                name = ""; password = ""; quota = "10"
            } }, enabled = !busy && name.isNotBlank() && password.length >= 8, modifier = Modifier.fillMaxWidth()) { Text("Crear cuenta") }
        } }
        if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
        // Every account gets a card here, including admins and disabled accounts that the totals
        // above leave out.
        users.map(JsonElement::jsonObject).forEach { userValue ->
            val id = userValue["id"]!!.jsonPrimitive.content
            // Keying by id keeps each card's remembered edits with its own account when the list
            // reorders or shrinks.
            key(id) {
                // Whole GiB are shown by integer division, so 1.5 GiB appears as "1", and a
                // changed server value resets the field.
                var quotaGb by remember(userValue["quotaBytes"]) { mutableStateOf((userValue["quotaBytes"]!!.jsonPrimitive.long / 1_073_741_824L).toString()) }
                Card { Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Name, admin and enabled edits are reset the same way whenever the server
                    // value they were seeded from changes.
                    var userName by remember(userValue["name"]) { mutableStateOf(userValue["name"]!!.jsonPrimitive.content) }
                    var isAdmin by remember(userValue["admin"]) { mutableStateOf(userValue["admin"]!!.jsonPrimitive.boolean) }
                    var isEnabled by remember(userValue["enabled"]) { mutableStateOf(userValue["enabled"]!!.jsonPrimitive.boolean) }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        OutlinedTextField(userName, { userName = it }, label = { Text("Cuenta") }, modifier = Modifier.weight(1f), singleLine = true)
                        OutlinedButton({ if (userName != userValue["name"]!!.jsonPrimitive.content) action { api.rename(id, userName) } }, enabled = !busy && userName.isNotBlank() && userName != userValue["name"]!!.jsonPrimitive.content) { Text("Renombrar") }
                    }
                    OutlinedTextField(quotaGb, { quotaGb = it.filter(Char::isDigit).take(5) }, label = { Text("Cuota (GiB)") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
                    // The comparison uses whole GiB and treats a blank field as 0.
                    val quotaUnchanged = (quotaGb.toLongOrNull() ?: 0) == userValue["quotaBytes"]!!.jsonPrimitive.long / 1_073_741_824L
                    OutlinedButton({ action { api.setQuota(id, (quotaGb.toLongOrNull() ?: 0).coerceIn(1, 100_000) * 1_073_741_824L) } }, enabled = !busy && quotaGb.isNotBlank() && !quotaUnchanged, modifier = Modifier.fillMaxWidth()) { Text("Guardar cuota") }
                    // The batch has two steps: null means no preview has been fetched yet. This
                    // state has no key, so it survives the reload that follows the preview.
                    var collection by remember { mutableStateOf<JsonArray?>(null) }
                    // The limit follows the typed quota, saved or not, and a blank or zero field
                    // becomes 1 GiB.
                    val collectionLimit = (quotaGb.toLongOrNull() ?: 0L).coerceIn(1, 100_000) * 1_073_741_824L
                    // A preview needs a positive typed quota, and moving a batch needs its total
                    // storedSize within the limit. For example, quota "2" gives 2,147,483,648
                    // bytes, so a 3 GiB batch keeps the button disabled.
                    val canCollect = !busy && (collection != null || (quotaGb.toLongOrNull() ?: 0L) > 0) && (collection == null || collection!!.sumOf { it.jsonObject["storedSize"]!!.jsonPrimitive.long } <= collectionLimit)
                    // The first press fetches the preview list. The second press sends the limit
                    // and each file's vaultRelativePath, and the preview is cleared only if that
                    // call succeeds.
                    OutlinedButton({ action { val selected = collection; if (selected == null) collection = api.collectionPreview(id) else { api.collect(id, collectionLimit, selected.map { it.jsonObject["vaultRelativePath"]!!.jsonPrimitive.content }); collection = null } } }, enabled = canCollect, modifier = Modifier.fillMaxWidth()) { Text(if (collection == null) "Comprobar archivos del mes" else "Traer ${collection!!.size} archivos al PC") }
                    collection?.let { selected ->
                        val collectionSize = selected.sumOf { it.jsonObject["storedSize"]!!.jsonPrimitive.long }
                        // The overflow is the batch total minus the limit from the typed quota.
                        if (collectionSize > collectionLimit) Text("${accountSize(collectionSize)} se sobrepasan en ${accountSize(collectionSize - collectionLimit)} respecto a la cuota elegida. Aumenta la cuota o resta espacio apartado en el PC.", color = MaterialTheme.colorScheme.error)
                        Text("${selected.size} archivos de ${accountSize(collectionSize)}. Solo este lote se mueve desde web/telefonos; si se interrumpe, al repetir se completara la coleccion.", style = MaterialTheme.typography.bodySmall)
                    }
                    // Checkbox changes stay local until "Guardar acceso" sends them.
                    Row(verticalAlignment = Alignment.CenterVertically) { Checkbox(isAdmin, { isAdmin = it }, enabled = !busy); Text("Administrador") }
                    Row(verticalAlignment = Alignment.CenterVertically) { Checkbox(isEnabled, { isEnabled = it }, enabled = !busy); Text("Cuenta activa") }
                    // Both calls are sent in order even if only one flag changed, and a failed
                    // setRole prevents setStatus from running.
                    OutlinedButton({ action { api.setRole(id, isAdmin); api.setStatus(id, isEnabled) } }, enabled = !busy && (isAdmin != userValue["admin"]!!.jsonPrimitive.boolean || isEnabled != userValue["enabled"]!!.jsonPrimitive.boolean), modifier = Modifier.fillMaxWidth()) { Text("Guardar acceso") }
                    // The local enabled flag, including an unsaved checkbox change, controls
                    // whether reset and file viewing are offered.
                    OutlinedButton({ resetId = id; resetPassword = "" }, enabled = !busy && isEnabled, modifier = Modifier.fillMaxWidth()) { Text("Restablecer contraseña y revocar accesos") }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        OutlinedButton({ onOpen(userValue) }, enabled = !busy && isEnabled) { Text("Ver archivos") }
                        // Deletion is sent as soon as the button is pressed, and the reload that
                        // follows removes the card.
                        OutlinedButton({ action { api.delete(id) } }, enabled = !busy, colors = ButtonDefaults.outlinedButtonColors(contentColor = MaterialTheme.colorScheme.error)) { Text("Borrar cuenta") }
                    }
                } }
            }
        }
        // The empty action reloads accounts and storage without sending any change.
        OutlinedButton({ action {} }, enabled = !busy) { Text("Actualizar cuentas y límites") }
    }
    resetId?.let { id ->
        AlertDialog(
            onDismissRequest = { if (!busy) resetId = null },
            confirmButton = { Button({ action {
                // The dialog closes and the confirmation appears only after reset succeeds; on
                // failure it stays open with the typed password.
                api.reset(id, resetPassword)
                resetId = null
                resetPassword = ""
                onMessage("Contraseña restablecida y accesos revocados.")
            } }, enabled = !busy && resetPassword.length >= 8) { Text("Restablecer") } },
            dismissButton = { TextButton({ resetId = null }) { Text("Cancelar") } },
            title = { Text("Nueva contraseña") },
            text = { Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text("Se cerrarán todas las sesiones y se revocarán las claves biométricas vinculadas a esta cuenta. Sus archivos se conservan.")
                OutlinedTextField(resetPassword, { resetPassword = it }, label = { Text("Contraseña temporal") }, visualTransformation = PasswordVisualTransformation())
            } },
        )
    }
}
