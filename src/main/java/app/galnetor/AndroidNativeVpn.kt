/*
 * Holds this device's paired WireGuard profile and drives one tunnel through GoBackend, exposing
 * profile and status as Compose state for the UI. load restores a stored profile, and enroll
 * creates or reuses a stored private key and saves the profile the server returns. connect starts
 * VaultVpnService and then raises the tunnel; disconnect lowers it and stops the service.
 * updateStats polls the backend and rewrites status from handshake age and byte counters. Every
 * method switches to Dispatchers.IO.
 */
package app.galnetor

import android.content.Context
import android.content.Intent

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat

import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config
import com.wireguard.crypto.Key
import com.wireguard.crypto.KeyPair

import java.io.BufferedReader
import java.io.StringReader

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json

object AndroidNativeVpn {
    /**
     * Created lazily by the first connect and then reused; disconnect and updateStats do nothing
     * while it is null.
     */
    private var backend: GoBackend? = null
    var profile: NativeVpnProfile? by mutableStateOf(null)
    var status by mutableStateOf("Sin emparejar. Configura el servidor propio de GalneTor.")

    /**
     * The same tunnel object identifies the VPN on every backend call, and each state change
     * overwrites status, so UP reports only a started tunnel until updateStats sees a handshake.
     */
    private val tunnel = object : Tunnel {
        override fun getName() = "GalneTor"
        override fun onStateChange(state: Tunnel.State) {
            status = if (state == Tunnel.State.UP) {
                "Túnel iniciado; esperando intercambio criptográfico."
            } else {
                "VPN desconectada"
            }
        }
    }

    suspend fun load(context: Context) = withContext(Dispatchers.IO) {
        // A profile already in memory is kept, so repeated calls skip storage; a stored profile
        // that fails validate() throws and leaves profile null.
        if (profile == null) {
            VpnSecrets(context).load("profile")?.let {
                profile = Json.decodeFromString(NativeVpnProfile.serializer(), it).apply { validate() }
                status = "Emparejado. Pulsa Conectar para iniciar la VPN."
            }
        }
    }

    suspend fun enroll(context: Context, url: String, invitation: String, name: String) = withContext(Dispatchers.IO) {
        // Re-pairing is refused while the tunnel is up; before any connect the backend is null,
        // the state reads null and the check passes.
        check(backend?.getState(tunnel) != Tunnel.State.UP) { "Desconecta la VPN antes de cambiar el emparejamiento" }
        val secrets = VpnSecrets(context)
        // The private key is generated only when none is stored and is reused afterwards, so later
        // enrollments send the same public key.
        val privateKey = secrets.load("identity") ?: KeyPair().privateKey.toBase64().also { secrets.save("identity", it) }
        val publicKey = KeyPair(Key.fromBase64(privateKey)).publicKey.toBase64()
        // If enrollment throws here, neither the stored nor the in-memory profile changes.
        val response = enrollNativeVpn(url, invitation, name, publicKey, privateKey)
        secrets.save("profile", Json.encodeToString(NativeVpnProfile.serializer(), response))
        profile = response
        status = "Emparejado de forma segura. Pulsa Conectar."
    }

    suspend fun connect(context: Context): Tunnel.State = withContext(Dispatchers.IO) {
        val activeProfile = checkNotNull(profile) { "Primero empareja este dispositivo" }
        val activeBackend = backend ?: GoBackend(context.applicationContext).also { backend = it }
        try {
            ContextCompat.startForegroundService(context, Intent(context, VaultVpnService::class.java))
            // Wait for the foreground service to be running before bringing the tunnel up
            withTimeout(4_000) { while (!VaultVpnService.started) delay(25) }
            val config = Config.parse(BufferedReader(StringReader(activeProfile.wireguard())))
            activeBackend.setState(tunnel, Tunnel.State.UP, config)
        } catch (error: Exception) {
            // Any failure, including the 4 second wait timing out or the config failing to parse,
            // stops the service again before rethrowing.
            context.stopService(Intent(context, VaultVpnService::class.java))
            throw error
        }
    }

    suspend fun disconnect(context: Context) = withContext(Dispatchers.IO) {
        backend?.setState(tunnel, Tunnel.State.DOWN, null)
        context.stopService(Intent(context, VaultVpnService::class.java))
        status = "VPN desconectada"
    }

    suspend fun updateStats() = withContext(Dispatchers.IO) {
        val activeBackend = backend ?: return@withContext
        if (activeBackend.getState(tunnel) != Tunnel.State.UP) return@withContext
        // Example: with the clock at 1,000,000 ms the cutoff is 820,000, so a handshake at 900,000
        // counts, while a peer with no handshake reads as 0 and does not.
        val stats = activeBackend.getStatistics(tunnel)
        // A handshake within the last three minutes counts as a live connection
        val recentHandshake = stats.peers().any { key ->
            (stats.peer(key)?.latestHandshakeEpochMillis() ?: 0L) > System.currentTimeMillis() - 180_000
        }
        // Received and sent totals are shown as raw byte counts.
        status = if (recentHandshake) {
            "VPN conectada con el servidor · recibidos ${stats.totalRx()} B · enviados ${stats.totalTx()} B"
        } else {
            "Túnel iniciado, sin respuesta criptográfica reciente. Comprueba el servidor y su puerto UDP."
        }
    }
}
