/*
 * Drives one WireGuard tunnel through a lazily created GoBackend. start and stop queue their work
 * on a single-thread executor, so bring-up and tear-down run in submission order, off the caller's
 * thread. Each records its outcome in TunnelStateStore and then invokes the optional callback,
 * whether the work succeeded or failed.
 */
package top.dorvotro.svpn.app.vpn

import android.content.Context
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config
import java.nio.charset.StandardCharsets
import java.util.concurrent.Executors

object WireGuardManager {
    /**
     * One worker thread serialises start and stop, so a stop queued after a start runs only once
     * that start has finished.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private var backend: GoBackend? = null
    private val tunnel = WireGuardTunnel("")

    fun ensureBackend(context: Context) {
        if (backend == null) {
            backend = GoBackend(context.applicationContext)
        }
    }

    fun start(context: Context, configText: String, onFinished: (() -> Unit)? = null) {
        // CONNECTING is recorded synchronously, so a state read right after start already reflects
        // it.
        TunnelStateStore.set(TunnelState.CONNECTING, "")

        executor.execute {
            try {
                ensureBackend(context)
                // Config.parse throws on malformed text, which lands in the ERROR branch with the
                // parser's message.
                val config = Config.parse(configText.byteInputStream(StandardCharsets.UTF_8))
                backend!!.setState(tunnel, Tunnel.State.UP, config)
                TunnelStateStore.set(TunnelState.CONNECTED, "")
            } catch (error: Exception) {
                TunnelStateStore.set(TunnelState.ERROR, error.message ?: "")
            } finally {
                onFinished?.invoke()
            }
        }
    }

    fun stop(onFinished: (() -> Unit)? = null) {
        executor.execute {
            try {
                // With no backend yet, as when stop comes before any start, this does nothing and
                // still reports DISCONNECTED.
                backend?.setState(tunnel, Tunnel.State.DOWN, null)
                TunnelStateStore.set(TunnelState.DISCONNECTED, "")
            } catch (error: Exception) {
                TunnelStateStore.set(TunnelState.ERROR, error.message ?: "")
            } finally {
                onFinished?.invoke()
            }
        }
    }
}
