/*
 * Holds the process-wide tunnel state and last message. The service, the manager and the tunnel
 * callbacks write it, and the web bridge reads it as JSON.
 */
package top.dorvotro.svpn.app.vpn

import java.util.concurrent.atomic.AtomicReference
import org.json.JSONObject

object TunnelStateStore {
    private val state = AtomicReference(TunnelState.IDLE)
    private val lastMessage = AtomicReference<String>("")

    fun set(next: TunnelState, message: String) {
        state.set(next)
        lastMessage.set(message)
    }

    fun snapshot(): Pair<TunnelState, String> = state.get() to lastMessage.get()

    fun asJson(): String {
        val (current, message) = snapshot()
        // Produces, for example, state CONNECTED with an empty message, using the enum constant
        // name.
        return JSONObject()
            .put("state", current.name)
            .put("message", message)
            .toString()
    }
}
