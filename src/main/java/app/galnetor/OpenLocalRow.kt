package app.galnetor

import android.content.Context

import androidx.compose.runtime.mutableStateOf

import app.galnetor.storage.VaultSettings

import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

// Acción del botón de una fila del teléfono, en el mismo orden que su etiqueta:
// "Descargar" y "Previsualizar" abren la copia verificada de la nube en el visor,
// "Archivar" pone en cola un respaldo y "Sin acción" solo lo indica.
internal fun openLocalRow(context: Context, row: LocalRow, onMessage: (String) -> Unit) {
    val settings = VaultSettings(context)
    val record = row.record
    when {
        // Solo nube, u original fuera del gestor: la copia de la nube se baja a la caché del visor.
        row.uri == null -> {
            val connection = settings.connection()
            if (record == null || connection == null) return onMessage("Inicia sesión para abrir la copia de la nube")
            MainScope().launch {
                openInViewer(context, record.mime, onMessage, mutableStateOf(false), record.name, connection, record.remote)
            }
        }
        // Solo dispositivo: un respaldo manual lo copia y verifica junto al resto de carpetas concedidas.
        record == null -> {
            if (settings.connection() == null) return onMessage("Inicia sesión para archivar")
            settings.backupNow()
            onMessage("Respaldo en cola: el original se conserva hasta verificar la copia")
        }
        else -> onMessage("Ya está en el dispositivo y en la nube")
    }
}
