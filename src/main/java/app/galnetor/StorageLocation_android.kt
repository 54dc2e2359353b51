/*
 * Shows a fixed Spanish note saying the storage drive is chosen from GalneTor on the PC.
 */
package app.galnetor

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun StorageLocationControl(connection: VaultConnection, onChanged: () -> Unit, onMessage: (String) -> Unit) {
    Text("La unidad interna, USB o disco externo se elige desde GalneTor en el PC.")
}
