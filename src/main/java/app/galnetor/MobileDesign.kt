/*
 * Composable building blocks for a mobile account home screen: a gradient welcome banner, an
 * overview column and the cards, notices, storage ring and icon helper it uses. MobileOverview
 * holds no state of its own. The caller passes in account figures that may be null while unknown,
 * plus callbacks that the upload button and shortcut cards invoke when tapped. Every size label
 * goes through accountSize. Icons are chosen by string keys, so a shortcut's key must match one of
 * the keys that VaultNavIcon recognises.
 */
package app.galnetor

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Upload
import androidx.compose.material.icons.rounded.AdminPanelSettings
import androidx.compose.material.icons.rounded.Cloud
import androidx.compose.material.icons.rounded.Home
import androidx.compose.material.icons.rounded.PhoneAndroid
import androidx.compose.material.icons.rounded.Security
import androidx.compose.foundation.Canvas
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Decorative banner. The Surface colour only shows until the gradient layer covers it.
 */
@Composable
fun MobileWelcome() {
    Surface(
        shape = RoundedCornerShape(24.dp),
        color = Color(0xFF123F43),
    ) {
        Box {
            // matchParentSize makes the gradient take the size of its sibling, the 140 dp strip,
            // without enlarging the Box itself.
            Box(
                Modifier.matchParentSize().background(
                    Brush.linearGradient(listOf(Color(0xFF005A9E), Color(0xFF0078D4), Color(0xFF15A3E8)))
                )
            )
            Box(Modifier.fillMaxWidth().height(140.dp).background(Color(0x18FFFFFF)), contentAlignment = Alignment.Center) {
                Box(
                    Modifier.size(86.dp).background(Color(0x2AFFFFFF), CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    // The "Nube" key resolves to the cloud glyph.
                    VaultNavIcon("Nube", Color.White)
                }
            }
        }
    }
}

/**
 * A null figure means the value is not known yet, and each one is shown with a fallback. While
 * busy is true, the refresh button is disabled and its label changes.
 */
@Composable
fun MobileOverview(
    used: Long?,
    quota: Long?,
    available: Long?,
    services: Int?,
    storageMessage: String?,
    busy: Boolean,
    onFiles: () -> Unit,
    onDevice: () -> Unit,
    onNetwork: () -> Unit,
    onServices: () -> Unit,
    onRefresh: () -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(18.dp)) {
        Surface(
            onClick = onFiles,
            shape = RoundedCornerShape(24.dp),
            color = Color(0xFF123F43)
        ) {
            Row(
                Modifier
                    .background(Brush.linearGradient(listOf(Color(0xFF005A9E),Color(0xFF0078D4),Color(0xFF15A3E8))))
                    .padding(horizontal = 18.dp, vertical = 15.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.Default.Upload, null, tint = Color.White, modifier = Modifier.size(22.dp))
                Text("Subir archivos", color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Bold)
            }
        }
        // A null used or quota becomes 0. A quota of 0 makes the ring empty and the percentage 0
        // %.
        StorageRing("Mi cuota en el PC", used ?: 0L, quota ?: 0L)
        // An unknown amount shows a dash instead of a size, so it is not mistaken for zero free
        // space.
        Text(
            "Disponible para recibir ahora: ${available?.let { mobileSize(it) } ?: "—"}",
            style = MaterialTheme.typography.bodyMedium
        )
        // No free space on the PC: uploads are paused, explain whether the quota or the disk is the cause
        if (available == 0L) Notice(
            "Cargas pausadas",
            if (quota != null && used != null && used >= quota)
                "Tu cuenta alcanzó su cuota. Elimina archivos o solicita más espacio al administrador."
            else "Tu cuota puede tener espacio, pero el PC no puede recibir archivos ahora. Consulta al administrador para liberar espacio o revisar su disco."
        )
        Text("El estado se consulta automáticamente cada 3 segundos mientras tienes conexión.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        Text("Accesos rápidos", fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // Equal weights split the row width evenly between the two cards.
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                MobileShortcut("Mi teléfono", "Carpetas locales", "Dispositivo", Modifier.weight(1f), onDevice)
                MobileShortcut("Archivos del PC", "Tu biblioteca privada", "Nube", Modifier.weight(1f), onFiles)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // Because this is the row's only weighted child, the card takes the full width.
                MobileShortcut("Mi cuenta", "Acceso y dispositivos", "Seguridad", Modifier.weight(1f), onNetwork)
            }
        }
        // Until a message arrives, the notice shows a loading text.
        Notice("Tu cuenta está conectada", storageMessage ?: "Consultando tu cuenta…")
        // heightIn keeps the button at least 48 dp tall even with a short label.
        OutlinedButton(onClick = onRefresh, modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp), enabled = !busy, shape = RoundedCornerShape(13.dp)) {
            Text(if (busy) "Actualizando…" else "Actualizar estado")
        }
    }
}

/**
 * Stacked card showing a muted title, a large primary-coloured value and a small detail line.
 */
@Composable
private fun MobileMetric(title: String, value: String, detail: String, modifier: Modifier) {
    Surface(modifier = modifier, shape = RoundedCornerShape(18.dp), color = MaterialTheme.colorScheme.surface, border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant)) {
        Column(Modifier.padding(17.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(title, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp)
            Text(value, color = MaterialTheme.colorScheme.primary, fontSize = 26.sp, fontWeight = FontWeight.Bold)
            Text(detail, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 10.sp)
        }
    }
}

/**
 * Surface's onClick makes the whole card the tap target for action.
 */
@Composable
private fun MobileShortcut(title: String, detail: String, key: String, modifier: Modifier, action: () -> Unit) {
    Surface(onClick = action, modifier = modifier, shape = RoundedCornerShape(18.dp), color = MaterialTheme.colorScheme.surface, border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant)) {
        Column(Modifier.padding(17.dp), verticalArrangement = Arrangement.spacedBy(9.dp)) {
            Box(Modifier.size(36.dp).background(MaterialTheme.colorScheme.primaryContainer, RoundedCornerShape(11.dp)), contentAlignment = Alignment.Center) {
                // The "Dispositivo" key is renamed to "Teléfono", the key VaultNavIcon maps to the
                // phone glyph. Other keys pass through unchanged.
                VaultNavIcon(if (key == "Dispositivo") "Teléfono" else key, MaterialTheme.colorScheme.primary)
            }
            Text(title, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            Text(detail, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 10.sp)
        }
    }
}

/**
 * Delegates to accountSize, so mobile labels use the same format as the other size labels.
 */
private fun mobileSize(bytes: Long): String =
    accountSize(bytes)

/** The theme's colour scheme. */
internal val colors: ColorScheme
    /**
     * Because the getter is composable, it can only be read inside a composition, and it reflects
     * the current theme each time.
     */
    @Composable get() = MaterialTheme.colorScheme

/**
 * Same formatting as mobileSize, exposed for use outside this file.
 */
internal fun size(bytes: Long): String = accountSize(bytes)

@Composable
fun Notice(title: String, text: String) {
    // Full-width card on the secondary container colour, with a bold title above the body text.
    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(18.dp), color = MaterialTheme.colorScheme.secondaryContainer) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(title, fontWeight = FontWeight.SemiBold)
            Text(text, style = MaterialTheme.typography.bodyMedium)
        }
    }
}

// A quota of 0 (unknown or unlimited) draws an empty ring.
@Composable
fun StorageRing(title: String, used: Long, quota: Long) {
    // Used 3 GB of a 4 GB quota gives 0.75. Going over the quota clamps the share to 1. A quota of
    // 0 skips the division and gives 0.
    val share = if (quota > 0) (used.toFloat() / quota).coerceIn(0f, 1f) else 0f
    val track = MaterialTheme.colorScheme.surfaceVariant
    val fill = MaterialTheme.colorScheme.primary
    Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.CenterVertically) {
        Canvas(Modifier.size(72.dp)) {
            // The full track circle is drawn first so the fill paints over it. Both strokes use
            // the same 10 dp width so they overlap exactly.
            drawArc(track, 0f, 360f, false, style = Stroke(10.dp.toPx()))
            // Starting at -90° puts the arc's start at the top, and it sweeps clockwise by 360 ×
            // share. A share of 0.75 draws 270°.
            drawArc(fill, -90f, 360f * share, false, style = Stroke(10.dp.toPx()))
        }
        Column {
            Text(title, fontWeight = FontWeight.SemiBold)
            // toInt truncates the percentage, so 0.999 shows 99 % rather than 100 %.
            Text("${accountSize(used)} de ${accountSize(quota)} · ${(share * 100).toInt()} %")
        }
    }
}

// The glyph of a destination or shortcut, by its key.
@Composable
fun VaultNavIcon(key: String, color: Color) {
    // Matching is exact, and any unrecognised key, including "Dispositivo", falls back to the home
    // glyph.
    val icon = when (key) {
        "Nube" -> Icons.Rounded.Cloud
        "Teléfono" -> Icons.Rounded.PhoneAndroid
        "Seguridad" -> Icons.Rounded.Security
        "Admin" -> Icons.Rounded.AdminPanelSettings
        else -> Icons.Rounded.Home
    }
    // The content description is null, so accessibility services treat the icon as decorative.
    Icon(icon, null, tint = color)
}
