/*
 * Renders one file row: an optional image thumbnail, the name, size in KB and a location status,
 * then action buttons. The status text and the main button label both come from the same two
 * checks: whether the row has a local uri, and whether it has an archived record (and if that
 * record is cloud-only). Vista previa writes the record into the caller's preview state, while the
 * main button calls openLocalRow whatever its label says.
 */
package app.galnetor

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.galnetor.storage.ArchivedFile

@Composable
internal fun ColumnScope.DeviceFileRowContent(
    row: LocalRow,
    connection: VaultConnection,
    context: Context,
    onMessage: (String) -> Unit,
    preview: MutableState<ArchivedFile?>,
) {
    Column(
        modifier = Modifier.padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            // A thumbnail appears only when there is an archived record with an "image/" mime, so
            // device-only rows get none.
            row.record?.let {
                if (it.mime.startsWith("image/")) {
                    ArchiveThumbnail(connection, it)
                }
            }
            Column(modifier = Modifier.weight(1f)) {
                Text(row.name)
                // The order of branches matters. A missing uri with a cloud-only record is checked
                // first, so a missing uri with any other record, or with none, falls to the second
                // label.
                val status = when {
                    row.uri == null && row.record?.cloudOnly == true -> "Solo nube"
                    row.uri == null -> "Nube · original fuera del gestor"
                    row.record != null -> "Dispositivo + nube"
                    else -> "Solo dispositivo"
                }
                Text("${row.bytes / 1024} KB · $status", color = MaterialTheme.colorScheme.primary, fontSize = 12.sp)
            }
        }
        Row {
            if (row.record?.mime?.startsWith("image/") == true) {
                TextButton(onClick = { preview.value = row.record }) { Text("Vista previa") }
            }
            TextButton(onClick = { openLocalRow(context, row, onMessage) }) {
                val record = row.record
                Text(when {
                    row.uri == null && record?.cloudOnly == true -> "Descargar"
                    row.uri == null -> "Previsualizar"
                    // This branch is reached only when a uri is present, so it labels device-only
                    // rows. A row on both device and cloud gets "Sin acción", yet clicking still
                    // calls openLocalRow.
                    row.record == null -> "Archivar"
                    else -> "Sin acción"
                })
            }
        }
    }
}
