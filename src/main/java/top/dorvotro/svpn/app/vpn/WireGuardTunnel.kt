/*
 * Adapts the library's tunnel callback to the app's state store. Each backend state change maps to
 * a TunnelState, and the message is cleared; TOGGLE is reported as CONNECTING.
 */
package top.dorvotro.svpn.app.vpn

import com.wireguard.android.backend.Tunnel

class WireGuardTunnel(private val name: String) : Tunnel {
    override fun getName(): String = name

    override fun onStateChange(newState: Tunnel.State) {
        val state = when (newState) {
            Tunnel.State.UP -> TunnelState.CONNECTED
            Tunnel.State.DOWN -> TunnelState.DISCONNECTED
            Tunnel.State.TOGGLE -> TunnelState.CONNECTING
        }

        TunnelStateStore.set(state, message = "")
    }
}
