/*
 * Shows move/rename and permanent-delete buttons for one vault entry, each opening a confirmation
 * dialog that calls the VaultConnection. The mode, destination and busy states are keyed on path,
 * so showing another entry resets them. Confirming launches a coroutine that runs moveFile or
 * deleteFile on the IO dispatcher and wraps the outcome in a Result. The outcome is reported
 * through onMessage. On success the dialog closes and onChanged fires. While a call runs, busy
 * disables every button and blocks dismissal.
 */
package app.galnetor

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The directory flag only changes the wording of the delete warning; path is what is passed to the
 * connection, and name is only displayed.
 */
@Composable
private fun FileManagementActions(
    path: String,
    name: String,
    directory: Boolean,
    connection: VaultConnection,
    onChanged: () -> Unit,
    onMessage: (String) -> Unit,
) {
    // The scope belongs to this composition, so a launched operation is cancelled if this
    // composable leaves the screen.
    val scope = rememberCoroutineScope()
    // An empty mode keeps the dialog hidden; "move" or "delete" opens it.
    var mode by remember(path) { mutableStateOf("") }
    // Starts as the current path, so the text field opens prefilled with the entry's location.
    var destination by remember(path) { mutableStateOf(path) }
    var busy by remember(path) { mutableStateOf(false) }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Resetting destination on each open drops any text left from an earlier, cancelled move
        // attempt.
        TextButton(
            enabled = !busy,
            onClick = {
                destination = path
                mode = "move"
            },
        ) { Text("Mover o cambiar nombre") }
        TextButton(enabled = !busy, onClick = { mode = "delete" }) { Text("Eliminar permanentemente") }
    }
    if (mode.isNotEmpty()) {
        // Dismissal by tapping outside or pressing back is ignored while busy, so the dialog
        // cannot close during an operation.
        AlertDialog(
            onDismissRequest = { if (!busy) mode = "" },
            title = {
                Text(
                    when (mode) {
                        "move" -> "Mover o cambiar nombre"
                        else -> "Eliminar elemento"
                    }
                )
            },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Text(name)
                    if (mode == "move") {
                        Text("Indica el nombre o la ruta dentro de tu cuenta. La carpeta destino debe existir.")
                        // Saving is enabled only for a non-blank value that differs from path, so
                        // with path "docs/a.txt" the value "docs/b.txt" enables Guardar, while an
                        // unchanged "docs/a.txt" keeps it disabled.
                        OutlinedTextField(
                            value = destination,
                            onValueChange = { destination = it },
                            label = { Text("Nuevo nombre o ruta") },
                            singleLine = true,
                        )
                    } else {
                        Text(
                            "Se eliminará permanentemente " +
                                (if (directory) "la carpeta y su contenido" else "este archivo") +
                                " del PC, incluida su ficha de respaldo. Si solo existe en el PC, no podrás recuperarlo. Las copias locales de tu teléfono no se eliminan."
                        )
                    }
                }
            },
            confirmButton = {
                TextButton(
                    enabled = !busy && (mode != "move" || (destination.isNotBlank() && destination != path)),
                    onClick = {
                        scope.launch {
                            // Set on the main thread before switching to IO, so every button
                            // disables at once and a second tap cannot launch another call.
                            busy = true
                            // runCatching turns any exception from the connection call into a
                            // failed Result instead of crashing the coroutine.
                            val result = runCatching {
                                withContext(Dispatchers.IO) {
                                    if (mode == "move") {
                                        connection.moveFile(path, destination)
                                        "Elemento movido."
                                    } else {
                                        connection.deleteFile(path)
                                        "Elemento eliminado del PC."
                                    }
                                }
                            }
                            // Cleared before either branch, so the buttons come back after both
                            // success and failure.
                            busy = false
                            if (result.isSuccess) {
                                // getOrThrow cannot throw here because success was just checked,
                                // and it yields the confirmation text chosen inside the IO block.
                                onMessage(result.getOrThrow())
                                mode = ""
                                onChanged()
                            } else {
                                // On failure the dialog stays open with the typed destination, so
                                // the user can correct it and retry; the generic text covers
                                // exceptions with no message.
                                onMessage(result.exceptionOrNull()?.message ?: "No se pudo completar la operación.")
                            }
                        }
                    },
                ) {
                    Text(
                        when {
                            busy -> "Procesando…"
                            mode == "move" -> "Guardar"
                            else -> "Eliminar permanentemente"
                        }
                    )
                }
            },
            dismissButton = { TextButton(enabled = !busy, onClick = { mode = "" }) { Text("Cancelar") } },
        )
    }
}
