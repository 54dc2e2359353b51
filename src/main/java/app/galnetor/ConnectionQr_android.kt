/*
 * Builds QR code grids, launches a camera scan for a connection QR, and keeps a list of remembered
 * servers in shared preferences. Both composables store the application context in recentContext,
 * and rememberQrServer depends on it, so it does nothing until one of them has been composed.
 * Servers are stored under "servers" as a JSON array of QrProtocol-encoded strings, with the
 * newest first and at most 30 kept.
 */
package app.galnetor

import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanIntentResult
import com.journeyapps.barcodescanner.ScanOptions
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive

/**
 * Width and height are passed as 0, so the writer uses the code's own size with one cell per
 * module, plus a 4-module margin on each side; a 21-module code comes out as 29 by 29.
 */
fun qrMatrix(text: String): Array<BooleanArray> {
    val matrix = QRCodeWriter().encode(
        text,
        BarcodeFormat.QR_CODE,
        0,
        0,
        mapOf(
            EncodeHintType.MARGIN to 4,
            EncodeHintType.CHARACTER_SET to "UTF-8",
            EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M
        )
    )
    // Rows come first, so result[y][x] is true for a dark module.
    return Array(matrix.height) { y -> BooleanArray(matrix.width) { x -> matrix[x, y] } }
}

@Composable
fun ScanConnectionQr(onScan: (String) -> Unit, onMessage: (String) -> Unit) {
    // Stored so that rememberQrServer, which has no Compose scope, can open the preferences.
    recentContext = LocalContext.current.applicationContext
    // contents is null when the scan is cancelled or the camera is refused, so onMessage runs
    // instead of onScan.
    val onAction = remember(onScan, onMessage) {
        { result: ScanIntentResult ->
            result.contents?.let(onScan) ?: onMessage("Escaneo cancelado o cámara no autorizada. También puedes pegar el contenido del QR.")
        }
    }
    val launcher = rememberLauncherForActivityResult(ScanContract(), onAction)
    val scan = remember(launcher) {
        {
            // Limits decoding to QR codes, uses the app's own capture activity, locks orientation
            // and turns off the beep.
            launcher.launch(
                ScanOptions()
                    .setDesiredBarcodeFormats("QR_CODE")
                    .setCaptureActivity(VaultQrCaptureActivity::class.java)
                    .setPrompt("Escanea el QR de Conexión en tu PC")
                    .setBeepEnabled(false)
                    .setOrientationLocked(true)
            )
        }
    }
    Button(scan, Modifier.fillMaxWidth().heightIn(min = 48.dp)) { Text("Escanear cámara") }
}

@Composable
fun RememberedQrServers(onSelect: (String) -> Unit) {
    val context = LocalContext.current.applicationContext
    recentContext = context
    // Any failure to read or parse the stored JSON gives an empty list, so no buttons are shown.
    val links = runCatching {
        val preferences = context.getSharedPreferences("qr-servers", Context.MODE_PRIVATE)
        Json.parseToJsonElement(preferences.getString("servers", "[]")!!).jsonArray.map { it.jsonPrimitive.content }
    }.getOrDefault(emptyList())
    Column {
        links.forEach { link ->
            runCatching { QrProtocol.decode(link) }.getOrNull()?.let { server ->
                val select = remember(onSelect, link) { { onSelect(link) } }
                TextButton(onClick = select) {
                    Text("${server.name} · ${server.id.take(8)}\n${server.address}")
                }
            }
        }
    }
}

fun rememberQrServer(server: QrServer) {
    // Returns without saving if neither composable has set the context yet.
    val context = recentContext ?: return
    val preferences = context.getSharedPreferences("qr-servers", Context.MODE_PRIVATE)
    val existing = runCatching {
        Json.parseToJsonElement(preferences.getString("servers", "[]")!!).jsonArray.map { it.jsonPrimitive.content }
    }.getOrDefault(emptyList())
    // Entries that fail to decode are dropped along with older copies of this server.
    val next = (listOf(QrProtocol.encode(server)) + existing.filter {
        runCatching { QrProtocol.decode(it).id != server.id }.getOrDefault(false)
    }).take(30)
    // The new entry goes first, followed by up to 29 older ones; with 30 stored and no id match,
    // the oldest is dropped.
    preferences.edit().putString("servers", buildJsonArray { next.forEach { add(it) } }.toString()).apply()
}

/**
 * Null until a composable runs; after that it holds the last application context assigned.
 */
private var recentContext: Context? = null
