/*
 * On Android this composable emits no UI and returns Unit.
 */
package app.galnetor

import androidx.compose.runtime.Composable

@Composable internal fun LocalMasterPasswordControl(connection: VaultConnection, onChanged: () -> Unit, onMessage: (String) -> Unit) = Unit
