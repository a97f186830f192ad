// Stand-in for WireGuard's GoBackend, the device's tunnel: its constructor loads the native
// wireguard-go library, which cannot load on the host JVM. robolectric.properties names this shadow.
package top.dorvotro.svpn.stubs

import android.content.Context
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(GoBackend::class)
class ShadowGoBackend {
    @Implementation
    fun __constructor__(context: Context) {
    }

    /** Brings the tunnel up (only with a config) or down, and tells the tunnel, as GoBackend does. */
    @Implementation
    fun setState(tunnel: Tunnel, state: Tunnel.State, config: Config?): Tunnel.State {
        // Opens no tunnel and returns TOGGLE unchanged, whereas GoBackend turns TOGGLE into UP or
        // DOWN.
        check(state != Tunnel.State.UP || config != null) { "No config for tunnel ${tunnel.name}" }
        tunnel.onStateChange(state)
        return state
    }
}
