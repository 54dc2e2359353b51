/*
 * Renders one account entry from a JSON user object and wires its buttons to AccountApi calls.
 * Each action runs inside runAccountActivity with the shared busy flag. Every button reads that
 * flag and disables itself while a call is in progress. After a quota or access change, the card
 * refetches both the user list and the storage summary into the caller's states, so the listing
 * redraws with current data. The reset button makes no API call; it only writes into the resetId
 * and resetPassword states.
 */
package app.galnetor

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.FolderOpen
import androidx.compose.material.icons.rounded.Save
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.JsonObject

// Draws the card for one user: name, status, storage usage, the limit field
// and the action buttons.
@Composable
private fun ColumnScope.UserCard(
    user: JsonObject, id: String, limit: MutableState<String>, scope: CoroutineScope, api: AccountApi,
    onMessage: (String) -> Unit, onOpen: (ServerSession) -> Unit,
    busy: MutableState<Boolean>, users: MutableState<in JsonArray>,
    storage: MutableState<StorageInfo?>, resetId: MutableState<String>, resetPassword: MutableState<String>
) {
    Column(Modifier.fillMaxWidth().padding(18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // "name" and "admin" are read with !!, so a user object lacking either key throws during
        // composition.
        Text(user["name"]!!.jsonPrimitive.content, style = MaterialTheme.typography.titleLarge)
        val admin = user["admin"]!!.jsonPrimitive.boolean
        // A missing "enabled" flag counts as an active account
        val enabled = user["enabled"]?.jsonPrimitive?.boolean != false
        // The admin check comes first, so an admin shows the master-password line even when
        // "enabled" is false.
        Text(
            if (admin) "Administrador · contraseña maestra"
            else if (enabled) "Cuenta activa" else "Cuenta suspendida"
        )
        // As with "enabled", a missing "usageAvailable" counts as true; that branch then requires
        // "usedBytes", while "quotaBytes" is required in both branches.
        val usage = user["usageAvailable"]?.jsonPrimitive?.boolean != false
        Text(
            if (usage) "${accountSize(user["usedBytes"]!!.jsonPrimitive.long)} usados de " +
                accountSize(user["quotaBytes"]!!.jsonPrimitive.long)
            else "Disco no disponible · cuota ${accountSize(user["quotaBytes"]!!.jsonPrimitive.long)}"
        )
        // The field keeps raw text; it is parsed only by the save button's enabled check and its
        // click handler.
        OutlinedTextField(
            limit.value, { limit.value = it },
            label = { Text("Límite en MB") }, modifier = Modifier.fillMaxWidth(), singleLine = true
        )
        OutlinedButton({
            scope.launch {
                runAccountActivity(busy, onMessage) {
                    // The button is enabled only when the text parses to 1..100000. For example,
                    // "250" sends 250, while "0", "" or "200000" keep the button disabled.
                    api.setQuota(id, limit.value.toInt())
                    users.value = api.users()
                    storage.value = api.storage()
                    onMessage("Límite actualizado.")
                }
            }
        }, enabled = !busy.value && limit.value.toIntOrNull()?.let { it in 1..100000 } == true) {
            Icon(Icons.Rounded.Save, null); Text(" Guardar límite")
        }
        // Admins get only the limit control; browse, suspend and reset are not shown for them.
        if (!admin) {
            // Browsing also requires the account to be enabled, so a suspended account cannot be
            // opened.
            OutlinedButton({
                scope.launch {
                    runAccountActivity(busy, onMessage) {
                        // The session from openUser is handed to onOpen; no lists are refetched
                        // after opening.
                        onOpen(api.openUser(id))
                    }
                }
            }, enabled = !busy.value && enabled) {
                Icon(Icons.Rounded.FolderOpen, null); Text(" Explorar archivos")
            }
            TextButton({
                scope.launch {
                    runAccountActivity(busy, onMessage) {
                        // Sends the inverse of the flag read at composition, and the message uses
                        // that same old value: enabled true sends false and reports "Acceso
                        // suspendido."
                        api.setEnabled(id, !enabled)
                        users.value = api.users()
                        storage.value = api.storage()
                        onMessage(if (enabled) "Acceso suspendido." else "Cuenta reactivada.")
                    }
                }
            }, enabled = !busy.value) {
                Text(if (enabled) "Suspender acceso" else "Reactivar cuenta")
            }
            TextButton({
                // Marks this user for reset and clears any previously typed password.
                resetId.value = id
                resetPassword.value = ""
            }, enabled = !busy.value) { Text("Restablecer y cerrar sesiones") }
        }
    }
}
