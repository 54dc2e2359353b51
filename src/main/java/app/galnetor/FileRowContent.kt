/*
 * Renders the inner content of one file-list card: the entry name, then either a folder label or
 * the formatted byte size, then the actions for that entry. Folders get an open button backed by
 * FileRowOpenFolderAction. Files get cloud and save actions only when a VaultConnection is
 * present. With a connection, every entry also gets management actions, whose change callback is a
 * FileManagementHandler. All of these are built from the same MutableState references held by this
 * class, so their results write straight back into the caller's overview, storage, network, files,
 * busy and message state.
 */
package app.galnetor

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long

// Card content for a single entry of the file list: name, size or folder label and the available actions.
internal class FileRowContent(
    private val fileName: String,
    private val directory: Boolean,
    private val file: JsonObject,
    private val scope: CoroutineScope,
    private val filePath: String,
    private val address: MutableState<String>,
    private val expectedServerId: MutableState<String>,
    private val desktopHost: Boolean,
    private val connection: VaultConnection?,
    private val path: MutableState<String>,
    private val token: MutableState<String>,
    private val overview: MutableState<JsonObject?>,
    private val storage: MutableState<JsonObject?>,
    private val network: MutableState<JsonObject?>,
    private val reserveGb: MutableState<String>,
    private val reservePercent: MutableState<String>,
    private val sharedLimitGb: MutableState<String>,
    private val files: MutableState<JsonArray>,
    private val online: MutableState<Boolean>,
    private val busy: MutableState<Boolean>,
    private val message: MutableState<String>,
) {
    /**
     * Declared as a ColumnScope extension operator, so it can only be invoked where a ColumnScope
     * receiver is in scope; the body itself uses no ColumnScope-specific members.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(fileName, style = MaterialTheme.typography.titleMedium)
            // A non-folder entry must carry a numeric "bytes" field: a missing key fails the
            // non-null assertion, and a non-integer value fails the long conversion, so either one
            // throws during composition.
            Text(
                if (directory) "Carpeta" else size(file["bytes"]!!.jsonPrimitive.long),
                color = colors.onSurfaceVariant
            )
            if (directory) {
                // Only these keys rebuild the action; the other states stay as they were when
                // it was first remembered.
                val openFolder = remember(scope, filePath, address, expectedServerId, desktopHost) {
                    FileRowOpenFolderAction(
                        filePath, path, desktopHost, address, token,
                        expectedServerId, overview, storage, network,
                        reserveGb, reservePercent, sharedLimitGb, files,
                        online, scope, busy, message
                    )
                }
                // The remembered action object is passed directly as the click handler.
                TextButton(onClick = openFolder) {
                    Text("Abrir")
                }
            } else {
                // Without a connection, a file row shows only its name and size, while a folder
                // still keeps its open button.
                connection?.let { current ->
                    Row {
                        // With no keys, each of these callbacks is created once per call site and
                        // keeps writing to the message captured at that time.
                        val onCloudMessage = remember<(String) -> Unit> { { message.value = it } }
                        CloudFileActions(current, filePath, fileName, onCloudMessage)
                        val onSaveMessage = remember<(String) -> Unit> { { message.value = it } }
                        SaveCloudFileButton(current, filePath, fileName, onSaveMessage)
                    }
                }
            }
            connection?.let { current ->
                Row {
                    // The handler is given no file path; filePath and the directory flag go
                    // straight to FileManagementActions, so neither one is a key here.
                    val onChanged = remember(scope, address, expectedServerId, desktopHost) {
                        FileManagementHandler(
                            desktopHost, address, token, expectedServerId,
                            overview, storage, network, reserveGb,
                            reservePercent, sharedLimitGb, path, files,
                            online, scope, busy, message
                        )
                    }
                    val onMessage = remember<(String) -> Unit> { { message.value = it } }
                    FileManagementActions(current, filePath, fileName, directory, onChanged, onMessage)
                }
            }
        }
    }
}
