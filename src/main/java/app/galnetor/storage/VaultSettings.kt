/*
 * Keeps the vault session encrypted in private preferences and ties folder consent and background
 * archiving to it. save encrypts a VaultConnection as JSON with an AES-GCM key from the Android
 * Keystore and stores the Base64 IV and ciphertext, and connection reverses that. scope hashes the
 * server id (or address) plus user into a label that is handed to the workers. Saving null, or
 * changing scope or address, releases the persisted folder grants, turns archiving off and cancels
 * every job tagged "galnetor-archive". schedule and backupNow read the stored session, so they
 * enqueue nothing until save has stored one.
 */
package app.galnetor.storage

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.StatFs
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import app.galnetor.VaultConnection
import java.security.KeyStore
import java.util.Base64
import java.util.UUID
import java.util.concurrent.TimeUnit
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Preferencias y consentimiento de archivado posterior.
 */
class VaultSettings(val context: Context) {
    val prefs: SharedPreferences = context.getSharedPreferences("galnetor-storage", Context.MODE_PRIVATE)

    /** Clave AES del Keystore de Android; se genera si todavía no existe. */
    internal fun key(alias: String = "galnetor-device"): SecretKey {
        // load(null) is required before the AndroidKeyStore can be read. Reusing the same alias
        // returns the existing key, which keeps stored sessions decryptable. If the key is ever
        // regenerated, older sessions fail to decrypt and connection returns null.
        val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (keyStore.getKey(alias, null) as? SecretKey)?.let { return it }
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        // The key is limited to GCM without padding, matching the "AES/GCM/NoPadding"
        // transformation used in save and connection.
        generator.init(
            KeyGenParameterSpec.Builder(
                alias,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
            ).setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build(),
        )
        return generator.generateKey()
    }

    /** La sesión se cifra antes de tocar preferencias normales. */
    @Synchronized
    fun save(next: VaultConnection?) {
        // Revoca los permisos de las carpetas concedidas y desactiva el archivado.
        fun resetConsent() {
            // Each release sits inside runCatching, so a grant that is already gone does not stop
            // the loop or the preference reset after it.
            for (tree in trees()) {
                runCatching {
                    context.contentResolver.releasePersistableUriPermission(
                        Uri.parse(tree),
                        Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION,
                    )
                }
            }
            // commit writes synchronously, so trees() is empty as soon as this returns.
            prefs.edit().putBoolean("enabled", false).putBoolean("release", false)
                .putStringSet("trees", emptySet()).commit()
        }

        if (next == null) {
            // Cierre explícito de sesión: revoca el permiso del árbol y limpia configuración.
            resetConsent()
            prefs.edit().remove("session").commit()
            WorkManager.getInstance(context).cancelAllWorkByTag("galnetor-archive")
            return
        }
        val previous = connection()
        // Saving an equal connection returns here, leaving consent, queued work and the stored
        // ciphertext untouched.
        if (previous == next) return
        // Si cambia el servidor, el usuario o la dirección, el permiso concedido a la
        // carpeta anterior deja de ser aplicable y se revoca.
        if (previous != null && (scope(previous) != scope(next) || previous.address.trimEnd('/') != next.address.trimEnd('/'))) {
            resetConsent()
            WorkManager.getInstance(context).cancelAllWorkByTag("galnetor-archive")
        }
        val plaintext =
            buildJsonObject {
                put("address", next.address.trimEnd('/'))
                put("token", next.token)
                put("userId", next.userId)
                put("serverId", next.serverId)
                put("username", next.username)
            }.toString()
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // No IV is passed, so the cipher generates a new one on each save. It has to be stored
        // beside the ciphertext because decryption needs it.
        cipher.init(Cipher.ENCRYPT_MODE, key())
        // The stored format is base64(iv):base64(ciphertext with tag). ':' is not in the standard
        // Base64 alphabet, so the split in connection yields exactly two parts.
        val stored = Base64.getEncoder().encodeToString(cipher.iv) + ":" +
            Base64.getEncoder().encodeToString(cipher.doFinal(plaintext.toByteArray()))
        // A failed commit throws rather than leaving the session silently unsaved.
        if (!prefs.edit().putString("session", stored).commit()) error("No se pudo guardar la sesión segura")
    }

    /** Recupera la sesión guardada; cualquier fallo de lectura o descifrado devuelve null. */
    @Synchronized
    fun connection(): VaultConnection? {
        return runCatching {
            val raw = prefs.getString("session", null) ?: return null
            val parts = raw.split(':')
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            // The tag length is 128 bits. A tampered or malformed value makes a step throw, and
            // getOrNull turns that into null.
            cipher.init(Cipher.DECRYPT_MODE, key(), GCMParameterSpec(128, Base64.getDecoder().decode(parts[0])))
            val data = Json.parseToJsonElement(String(cipher.doFinal(Base64.getDecoder().decode(parts[1])))).jsonObject
            // address, token and userId are required, because !! throws and the result becomes
            // null. serverId and username fall back to "" when absent.
            VaultConnection(
                data["address"]!!.jsonPrimitive.content,
                data["token"]!!.jsonPrimitive.content,
                data["userId"]!!.jsonPrimitive.content,
                data["serverId"]?.jsonPrimitive?.content ?: "",
                data["username"]?.jsonPrimitive?.content ?: "",
            )
        }.getOrNull()
    }

    /** Etiqueta estable sin filtrar el token: servidor (o dirección) y usuario conectado. */
    fun scope(connection: VaultConnection): String =
        sha("${connection.serverId.ifBlank { connection.address.trimEnd('/') }}|${connection.userId}".toByteArray())

    /** Copia del conjunto persistido; el StringSet de las preferencias no se modifica. */
    fun trees(): Set<String> = prefs.getStringSet("trees", emptySet())!!.toSet()

    /**
     * The UUID is created on first use and persisted, so later calls return the same value.
     */
    fun deviceId(): String =
        prefs.getString("deviceId", null) ?: UUID.randomUUID().toString().also {
            prefs.edit().putString("deviceId", it).commit()
        }

    fun lowSpace(): Boolean {
        val fs = StatFs(context.filesDir.path)
        // This is the free percentage of the app's files volume. For example, 10 GB free of 64 GB
        // gives 15.625, which is not below the default 15, so the result is false.
        return fs.availableBytes.toDouble() / fs.totalBytes * 100 < prefs.getInt("threshold", 15)
    }

    fun schedule() {
        val workManager = WorkManager.getInstance(context)
        // If archiving is disabled or no session is readable, the periodic job is cancelled.
        if (!prefs.getBoolean("enabled", false) || connection() == null) {
            workManager.cancelUniqueWork("galnetor-auto-archive")
            return
        }
        // 15 minutes is WorkManager's minimum periodic interval. The "wifi" preference defaults to
        // true, which requires an unmetered network.
        val request = PeriodicWorkRequestBuilder<ArchiveWorker>(15, TimeUnit.MINUTES)
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(if (prefs.getBoolean("wifi", true)) NetworkType.UNMETERED else NetworkType.CONNECTED)
                    .setRequiresBatteryNotLow(true)
                    .build(),
            ).addTag("galnetor-archive")
            .setInputData(workDataOf("scope" to scope(connection()!!)))
            .build()
        // UPDATE keeps the existing unique job but applies the new constraints and input.
        workManager.enqueueUniquePeriodicWork("galnetor-auto-archive", ExistingPeriodicWorkPolicy.UPDATE, request)
    }

    fun backupNow() {
        // Without a session, nothing is enqueued.
        val connection = connection() ?: return
        // Unlike the periodic job, this one has no battery constraint and passes force=true to the
        // worker.
        val request = OneTimeWorkRequestBuilder<ArchiveWorker>()
            .setInputData(workDataOf("scope" to scope(connection), "force" to true))
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(if (prefs.getBoolean("wifi", true)) NetworkType.UNMETERED else NetworkType.CONNECTED)
                    .build(),
            ).addTag("galnetor-archive")
            .build()
        // KEEP ignores the new request while a job named "galnetor-backup-now" is still pending or
        // running.
        WorkManager.getInstance(context).enqueueUniqueWork("galnetor-backup-now", ExistingWorkPolicy.KEEP, request)
    }
}
