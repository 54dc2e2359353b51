package app.galnetor

import android.content.Context

import app.galnetor.storage.VaultSettings

// Guarda la conexión y la programa con VaultSettings.schedule().
suspend fun saveConnection(context: Context, connection: VaultConnection) {
    val settings = VaultSettings(context)
    settings.save(connection)
    // schedule() runs only if save() returned without throwing.
    settings.schedule()
}
