// Stands in for WireGuard's native tunnel behind com.wireguard.android.backend.GoBackend, whose constructor
// loads libwg-go.so, which a plain JVM (Robolectric) does not have. NOT A REAL TUNNEL: no interface, no
// packets, no DNS. It keeps the state machine of the real backend (one tunnel up at a time, bringing one up
// takes the previous one down, Tunnel.onStateChange after each change, setState returns getState); unlike
// the real one it does not check VpnService.prepare() (Robolectric answers "consent needed" by default).
// Statistics list the config's peers; each query while UP adds 1024 B received and 512 B sent per peer and
// reports a handshake just now. With `peersAnswer = false` peers never answer: no handshake, nothing received.
package device

import android.content.Context
import com.wireguard.android.backend.BackendException
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Statistics
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config
import com.wireguard.crypto.Key
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(GoBackend::class)
class ShadowGoBackend {
    private var tunnel: Tunnel? = null
    private var config: Config? = null
    private var queries = 0L

    @Implementation
    protected fun __constructor__(context: Context) {} // the real one loads libwg-go.so

    @Implementation protected fun getRunningTunnelNames(): Set<String> = setOfNotNull(tunnel?.name)

    @Implementation protected fun getState(tunnel: Tunnel): Tunnel.State =
        if (tunnel === this.tunnel) Tunnel.State.UP else Tunnel.State.DOWN

    @Implementation protected fun getVersion(): String = "stand-in"

    @Implementation
    protected fun setState(tunnel: Tunnel, wanted: Tunnel.State, config: Config?): Tunnel.State {
        val original = getState(tunnel)
        val state = if (wanted == Tunnel.State.TOGGLE) {
            if (original == Tunnel.State.UP) Tunnel.State.DOWN else Tunnel.State.UP
        } else wanted
        if (state == original && tunnel === this.tunnel && config === this.config) return original
        if (state == Tunnel.State.UP) {
            config ?: throw BackendException(BackendException.Reason.TUNNEL_MISSING_CONFIG)
            this.tunnel?.let { change(it, null, Tunnel.State.DOWN) }
            change(tunnel, config, Tunnel.State.UP)
        } else if (state == Tunnel.State.DOWN && tunnel === this.tunnel) {
            change(tunnel, null, Tunnel.State.DOWN)
        }
        return getState(tunnel)
    }

    private fun change(tunnel: Tunnel, config: Config?, state: Tunnel.State) {
        this.tunnel = if (state == Tunnel.State.UP) tunnel else null
        this.config = config
        queries = 0
        tunnel.onStateChange(state)
    }

    @Implementation
    protected fun getStatistics(tunnel: Tunnel): Statistics {
        val stats = Statistics::class.java.getDeclaredConstructor().apply { isAccessible = true }.newInstance()
        val config = config.takeIf { tunnel === this.tunnel } ?: return stats
        val add = Statistics::class.java.getDeclaredMethod(
            "add", Key::class.java, Long::class.java, Long::class.java, Long::class.java,
        ).apply { isAccessible = true }
        queries++
        for (peer in config.peers) {
            if (peersAnswer) add(stats, peer.publicKey, 1024 * queries, 512 * queries, System.currentTimeMillis())
            else add(stats, peer.publicKey, 0L, 512 * queries, 0L)
        }
        return stats
    }

    companion object {
        /** false: the server never answers (no handshake, nothing received). */
        @JvmStatic var peersAnswer = true

        /** Called by StandInApplication.onCreate: Robolectric runs @Resetter only for its own shadows. */
        @JvmStatic fun reset() {
            peersAnswer = true
        }
    }
}
