/*
 * On Android this control renders one fixed Spanish text saying server files are installed from
 * the PC.
 */
package app.galnetor

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable internal fun GameInstallControl(connection: VaultConnection, onChanged: () -> Unit, onMessage: (String) -> Unit) = Text("Instala los archivos del servidor desde GalneTor en el PC. Desde aquí puedes iniciar, detener y usar la consola del juego.")
