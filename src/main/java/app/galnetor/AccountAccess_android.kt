/*
 * Binds this phone to a GalneTor account with a biometric-gated EC signing key in Android
 * Keystore, then uses that key to log in and to approve access requests from a PC. Each key lives
 * under an alias hashed from the server origin, server id and user name, and a private
 * shared-preferences file maps that alias to a stored string that the UI treats as proof of
 * registration. biometricSignature turns BiometricPrompt callbacks into one suspending call that
 * returns a Base64 ECDSA signature. The three composables share that helper: setup, a login button
 * shown only when registered, and an inbox that polls pending requests every three seconds.
 */
package app.galnetor

import android.content.Context
import android.content.ContextWrapper
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import io.ktor.http.Url
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.util.Base64
import java.util.Locale
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * BiometricPrompt needs a FragmentActivity, so this walks down the ContextWrapper chain from a
 * Compose context until it finds one, and throws if the chain ends first, for example at an
 * application context.
 */
private fun Context.hostActivity(): FragmentActivity {
    var value: Context = this
    while (value is ContextWrapper) {
        if (value is FragmentActivity) return value
        val base = value.baseContext
        // A wrapper whose base is itself would loop forever, so the walk stops there and falls
        // through to the exception.
        if (base === value) break
        value = base!!
    }
    throw IllegalStateException("No se puede mostrar la biometría en esta ventana")
}

// Keystore alias derived from the server origin, server id and user name.
internal fun alias(address: String, serverId: String, name: String): String {
    val url = Url(address)
    val origin = "${url.protocol.name}://${url.host.lowercase(Locale.ROOT)}:${url.port}"
    // The pipe separates the three parts before hashing; the result is "galnetor-bio-" followed by
    // 64 hex characters.
    val bytes = MessageDigest.getInstance("SHA-256")
        .digest("$origin|$serverId|$name".toByteArray(Charsets.UTF_8))
    return "galnetor-bio-" + bytes.joinToString("") { "%02x".format(it) }
}

/**
 * AndroidKeyStore must be loaded with a null parameter before use; every call builds and loads a
 * fresh instance.
 */
private fun keyStore(): KeyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }

/**
 * Only strong (class 3) biometrics count, matching the authenticator the prompt later requests; a
 * device with only weak biometrics or none enrolled returns false.
 */
private fun available(context: Context): Boolean {
    return BiometricManager.from(context).canAuthenticate(
        BiometricManager.Authenticators.BIOMETRIC_STRONG
    ) == BiometricManager.BIOMETRIC_SUCCESS
}

/**
 * Returns null when nothing is stored for the alias, which the login button and the approve button
 * use as their "not registered" gate.
 */
private fun registered(context: Context, alias: String): String? {
    return context.getSharedPreferences("galnetor-biometric", Context.MODE_PRIVATE).getString(alias, null)
}

/**
 * Generates the key pair only when the alias is absent, so repeated calls return the same public
 * key, Base64-encoded from the certificate's encoded public key.
 */
internal fun publicKey(alias: String): String {
    if (!keyStore().containsAlias(alias)) {
        val generator = KeyPairGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_EC,
            "AndroidKeyStore"
        )
        generator.initialize(
            KeyGenParameterSpec.Builder(
                alias,
                KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY
            )
                .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
                .setDigests(KeyProperties.DIGEST_SHA256)
                .setUserAuthenticationRequired(true)
                .setUserAuthenticationValidityDurationSeconds(-1)
                .setInvalidatedByBiometricEnrollment(true)
                .build()
        )
        generator.generateKeyPair()
    }
    return Base64.getEncoder().encodeToString(keyStore().getCertificate(alias).publicKey.encoded)
}

/**
 * Suspends until the prompt finishes and returns the Base64 signature of the UTF-8 bytes of
 * message. Prompt errors, including the user pressing Cancel, resume with an IllegalStateException
 * that carries the platform's message text.
 */
internal suspend fun biometricSignature(context: Context, alias: String, message: String): String {
    return suspendCancellableCoroutine { continuation ->
        try {
            val activity = context.hostActivity()
            val signature = Signature.getInstance("SHA256withECDSA")
            // The Signature is initialized before the prompt; Keystore unlocks it only after the
            // user authenticates, so update and sign happen later on the object returned in the
            // result.
            signature.initSign(keyStore().getKey(alias, null) as PrivateKey)
            val prompt = BiometricPrompt(
                activity,
                ContextCompat.getMainExecutor(context),
                object : BiometricPrompt.AuthenticationCallback() {
                    override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                        // Ignores a success that arrives after the coroutine was cancelled, since
                        // resuming a finished continuation would throw.
                        if (!continuation.isActive) return
                        try {
                            val authorized = checkNotNull(result.cryptoObject?.signature)
                            authorized.update(message.toByteArray(Charsets.UTF_8))
                            continuation.resume(
                                Base64.getEncoder().encodeToString(authorized.sign())
                            )
                        } catch (error: Exception) {
                            continuation.resumeWithException(error)
                        }
                    }

                    override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                        if (continuation.isActive) {
                            continuation.resumeWithException(IllegalStateException(errString.toString()))
                        }
                    }
                }
            )
            // Cancelling the caller closes the prompt on the UI thread so it does not stay on
            // screen with nobody waiting for it.
            continuation.invokeOnCancellation { activity.runOnUiThread { prompt.cancelAuthentication() } }
            val information = BiometricPrompt.PromptInfo.Builder()
                .setTitle("Autorizar acceso a GalneTor")
                .setSubtitle("Confirma con la biometría segura de este teléfono")
                .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG)
                .setConfirmationRequired(true)
                .setNegativeButtonText("Cancelar")
                .build()
            prompt.authenticate(information, BiometricPrompt.CryptoObject(signature))
        } catch (error: Exception) {
            if (continuation.isActive) {
                continuation.resumeWithException(error)
            }
        }
    }
}

/**
 * Form that links biometrics using the current password; galneTorRegisterBiometrics does the work,
 * and busy blocks double submission while it runs.
 */
@Composable
fun BiometricSetupControl(connection: VaultConnection, onMessage: (String) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var password by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("Biometría del teléfono", style = MaterialTheme.typography.titleMedium)
        Text(
            if (available(context)) {
                "Vincula este dispositivo para entrar y aprobar accesos al PC con huella o rostro seguro."
            } else {
                "Este teléfono no tiene biometría fuerte disponible o configurada. Puedes usar contraseña y códigos de acceso."
            }
        )
        OutlinedTextField(
            value = password,
            onValueChange = { password = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Contraseña actual") },
            visualTransformation = PasswordVisualTransformation(),
            singleLine = true
        )
        // Enabled only for a password of 12 to 256 characters: with 11 characters the button stays
        // disabled.
        Button(
            enabled = !busy && available(context) &&
                password.length in 12..256,
            onClick = {
                scope.launch {
                    busy = true
                    try {
                        galneTorRegisterBiometrics(context, connection, password)
                        // The password is cleared only on success, so after a failure the user can
                        // retry without retyping it.
                        password = ""
                        onMessage("Biometría vinculada de forma segura.")
                    } catch (error: Throwable) {
                        onMessage(error.message ?: "No se pudo vincular la biometría")
                    } finally {
                        busy = false
                    }
                }
            }
        ) { Text(if (busy) "Vinculando…" else "Vincular biometría") }
        Text(
            "La clave privada permanece en Android Keystore y requiere autenticación para cada firma. La huella o el rostro no se envían al PC.",
            style = MaterialTheme.typography.bodySmall
        )
    }
}

/**
 * Login button that renders nothing unless strong biometrics are available and a registered value
 * exists for this address, server and user; the alias and stored value are recomputed on each
 * composition.
 */
@Composable
fun BiometricLoginButton(
    address: String,
    serverId: String,
    username: String,
    onSession: (JsonObject) -> Unit,
    onMessage: (String) -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var busy by remember { mutableStateOf(false) }
    val alias = alias(address, serverId, username)
    val registered = registered(context, alias)
    if (registered == null || !available(context)) return
    OutlinedButton(
        modifier = Modifier.fillMaxWidth(),
        enabled = !busy,
        onClick = {
            scope.launch {
                busy = true
                try {
                    // The stored registered value is passed through with the user identity, and
                    // the resulting session object goes to onSession before the success message.
                    val session = galneTorBiometricLogin(
                        context,
                        address,
                        serverId,
                        username,
                        registered
                    )
                    onSession(session)
                    onMessage("Sesión iniciada con verificación biométrica")
                } catch (error: Throwable) {
                    onMessage(error.message ?: "No se pudo validar la biometría")
                } finally {
                    busy = false
                }
            }
        }
    ) { Text(if (busy) "Verificando…" else "Entrar con biometría") }
}

/**
 * Polls the server for pending access requests and shows the first one as a dialog that can be
 * approved with a biometric signature or rejected.
 */
@Composable
fun AccessApprovalInbox(connection: VaultConnection, onMessage: (String) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val api = remember(connection) { AccountApi(connection) }
    var request by remember { mutableStateOf<JsonObject?>(null) }
    var busy by remember { mutableStateOf(false) }
    // Keyed on connection, so a new connection cancels this loop and starts a fresh one.
    LaunchedEffect(connection) {
        // If secureAccess fails, the effect returns and no polling happens for this connection.
        try { api.secureAccess() } catch (_: Throwable) { return@LaunchedEffect }
        while (isActive) {
            try {
                // Polling pauses while an approve or deny is in flight, so the dialog's request is
                // not replaced underneath it.
                if (!busy) {
                    request = api.request("/api/access/pending")
                        .jsonArray.firstOrNull()?.jsonObject
                }
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                request = null
            }
            delay(3_000)
        }
    }
    val value = request ?: return
    // A pending item without "id", "clientName", "displayCode" or, once shown, "oneTimeCode"
    // throws during composition.
    val id = value["id"]!!.jsonPrimitive.content
    // Keyed on id, so the one-time code is hidden again whenever a different request appears.
    var showCode by remember(id) { mutableStateOf(false) }
    val alias = alias(connection.address, connection.serverId, connection.username)
    val registered = registered(context, alias)
    // onDismissRequest does nothing, so tapping outside or pressing back does not close the
    // dialog; only approve or reject do.
    AlertDialog(
        onDismissRequest = {},
        title = { Text("Aprobar acceso a GalneTor") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text("Equipo solicitante: ${value["clientName"]!!.jsonPrimitive.content}")
                Text(
                    "Comprobación: ${value["displayCode"]!!.jsonPrimitive.content}",
                    style = MaterialTheme.typography.titleLarge
                )
                Text(
                    "Comprueba que coincide con el número de tu PC. La autorización concede los permisos de tu cuenta. No apruebes solicitudes que no hayas iniciado."
                )
                // The admin warning appears only when "adminAccess" is present and true; a missing
                // field shows no warning.
                if (value["adminAccess"]?.jsonPrimitive?.boolean == true) {
                    Text(
                        "Esta solicitud permitirá administrar TODAS las cuentas de tu PC.",
                        color = MaterialTheme.colorScheme.error
                    )
                }
                if (showCode) {
                    Text(
                        "Código: ${value["oneTimeCode"]!!.jsonPrimitive.content}",
                        style = MaterialTheme.typography.headlineSmall
                    )
                } else {
                    TextButton(enabled = !busy, onClick = { showCode = true }) {
                        Text("Mostrar código de autorización")
                    }
                }
            }
        },
        confirmButton = {
            TextButton(
                enabled = !busy && registered != null && available(context),
                onClick = {
                    scope.launch {
                        busy = true
                        try {
                            // The signed text binds the approval to this request: id "42" gives
                            // "approve-request:42".
                            val signature = biometricSignature(context, alias, "approve-request:$id")
                            api.approveRequest(id, signature, registered)
                            // Clearing request hides the dialog at once; the next poll may show
                            // another pending request.
                            request = null
                            onMessage("Acceso autorizado con biometría segura")
                        } catch (error: Throwable) {
                            onMessage(error.message ?: "No se pudo autorizar")
                        } finally {
                            busy = false
                        }
                    }
                }
            ) { Text("Aprobar con biometría") }
        },
        dismissButton = {
            TextButton(
                enabled = !busy,
                onClick = {
                    scope.launch {
                        busy = true
                        try {
                            // Rejecting needs no biometric check, only the request id.
                            api.denyRequest(id)
                            request = null
                            onMessage("Solicitud rechazada")
                        } catch (error: Throwable) {
                            onMessage(error.message ?: "No se pudo rechazar")
                        } finally {
                            busy = false
                        }
                    }
                }
            ) { Text("Rechazar") }
        }
    )
}
