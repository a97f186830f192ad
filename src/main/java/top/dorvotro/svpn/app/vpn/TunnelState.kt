/*
 * Lifecycle phases of the tunnel, stored and reported by their constant names.
 */
package top.dorvotro.svpn.app.vpn

enum class TunnelState {
    IDLE,
    PREPARING,
    CONNECTING,
    CONNECTED,
    DISCONNECTED,
    ERROR
}
