// Stand-in for the device's VPN interface: the host has no TUN device, and the host JDK lacks the
// InetAddress.parseNumericAddress that VpnService.Builder's String overloads call.
// robolectric.properties names this shadow.
package top.dorvotro.svpn.stubs

import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.File
import java.net.InetAddress
import java.net.UnknownHostException
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

@Implements(VpnService.Builder::class)
class ShadowVpnServiceBuilder {
    @RealObject
    private lateinit var builder: VpnService.Builder

    @Implementation
    fun addAddress(address: String, prefixLength: Int): VpnService.Builder =
        builder.addAddress(numeric(address), prefixLength)

    @Implementation
    fun addRoute(address: String, prefixLength: Int): VpnService.Builder =
        builder.addRoute(numeric(address), prefixLength)

    @Implementation
    fun addDnsServer(address: String): VpnService.Builder = builder.addDnsServer(numeric(address))

    /** A plain file stands in for the TUN device's descriptor. */
    @Implementation
    fun establish(): ParcelFileDescriptor {
        // Always returns a descriptor, even when the app is not prepared, unlike
        // VpnService.Builder.establish, which then returns null.
        val device = File.createTempFile("tun", null).apply { deleteOnExit() }
        return ParcelFileDescriptor.open(device, ParcelFileDescriptor.MODE_READ_WRITE)
    }

    private fun numeric(address: String): InetAddress {
        // In brackets an IPv6 literal is parsed, never looked up; anything else must be four octets.
        if (address.contains(':')) {
            try {
                return InetAddress.getByName("[$address]")
            } catch (e: UnknownHostException) {
                throw IllegalArgumentException("Bad address: $address")
            }
        }
        val octets = address.split('.').map { it.toIntOrNull() ?: -1 }
        require(octets.size == 4 && octets.all { it in 0..255 }) { "Bad address: $address" }
        return InetAddress.getByAddress(ByteArray(4) { octets[it].toByte() })
    }
}
