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
    private val addressDelegate: MutableState<String>,
    private val expectedServerIdDelegate: MutableState<String>,
    private val desktopHost: Boolean,
    private val connection: VaultConnection?,
    private val pathDelegate: MutableState<String>,
    private val tokenDelegate: MutableState<String>,
    private val overviewDelegate: MutableState<JsonObject?>,
    private val storageDelegate: MutableState<JsonObject?>,
    private val networkDelegate: MutableState<JsonObject?>,
    private val reserveGbDelegate: MutableState<String>,
    private val reservePercentDelegate: MutableState<String>,
    private val sharedLimitGbDelegate: MutableState<String>,
    private val filesDelegate: MutableState<JsonArray>,
    private val onlineDelegate: MutableState<Boolean>,
    private val busyDelegate: MutableState<Boolean>,
    private val messageDelegate: MutableState<String>,
) {
    /**
     * Declared on ColumnScope, so the content can only be invoked from inside a Column-style
     * parent.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(fileName, style = MaterialTheme.typography.titleMedium)
            // Entries that are not folders must carry a numeric "bytes" field, or rendering throws
            // here.
            Text(
                if (directory) "Carpeta" else size(file["bytes"]!!.jsonPrimitive.long),
                color = colors.onSurfaceVariant
            )
            if (directory) {
                // Only these keys rebuild the action; the other delegates stay as they were when
                // it was first remembered.
                val openFolder = remember(scope, filePath, addressDelegate, expectedServerIdDelegate, desktopHost) {
                    FileRowOpenFolderAction(
                        filePath, pathDelegate, desktopHost, addressDelegate, tokenDelegate,
                        expectedServerIdDelegate, overviewDelegate, storageDelegate, networkDelegate,
                        reserveGbDelegate, reservePercentDelegate, sharedLimitGbDelegate, filesDelegate,
                        onlineDelegate, scope, busyDelegate, messageDelegate
                    )
                }
                TextButton(onClick = openFolder) {
                    Text("Abrir")
                }
            } else {
                // Without a connection, a file shows only its name and size, with no cloud or save
                // buttons.
                connection?.let { current ->
                    Row {
                        // With no keys, each of these callbacks is created once per call site and
                        // keeps writing to the messageDelegate captured at that time.
                        val onCloudMessage = remember<(String) -> Unit> { { messageDelegate.value = it } }
                        CloudFileActions(current, filePath, fileName, onCloudMessage)
                        val onSaveMessage = remember<(String) -> Unit> { { messageDelegate.value = it } }
                        SaveCloudFileButton(current, filePath, fileName, onSaveMessage)
                    }
                }
            }
            // Management actions appear for folders and files alike, but only while a connection
            // exists.
            connection?.let { current ->
                Row {
                    // Unlike the folder action, filePath is not a key, because this handler is
                    // built without the path.
                    val onChanged = remember(scope, addressDelegate, expectedServerIdDelegate, desktopHost) {
                        FileManagementHandler(
                            desktopHost, addressDelegate, tokenDelegate, expectedServerIdDelegate,
                            overviewDelegate, storageDelegate, networkDelegate, reserveGbDelegate,
                            reservePercentDelegate, sharedLimitGbDelegate, pathDelegate, filesDelegate,
                            onlineDelegate, scope, busyDelegate, messageDelegate
                        )
                    }
                    val onMessage = remember<(String) -> Unit> { { messageDelegate.value = it } }
                    FileManagementActions(current, filePath, fileName, directory, onChanged, onMessage)
                }
            }
        }
    }
}
