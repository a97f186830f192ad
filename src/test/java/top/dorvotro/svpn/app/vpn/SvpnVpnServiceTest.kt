/*
 * Starts SvpnVpnService with the connect action and then the disconnect action under Robolectric,
 * whose configured shadows stand in for the WireGuard backend and the VPN interface. It checks the
 * manifest permission, TunnelStateStore, the foreground notification and its channel.
 */
package top.dorvotro.svpn.app.vpn

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import top.dorvotro.svpn.app.R

@RunWith(RobolectricTestRunner::class)
class SvpnVpnServiceTest {
    @Test
    fun connectBringsTheInterfaceUpInTheForegroundAndDisconnectTakesItDown() {
        val app = RuntimeEnvironment.getApplication()
        val declared = app.packageManager.getServiceInfo(ComponentName(app, SvpnVpnService::class.java), 0)
        // Requiring BIND_VPN_SERVICE lets only the system bind to the service.
        assertEquals(Manifest.permission.BIND_VPN_SERVICE, declared.permission)

        // create followed by startCommand with start id 1 runs the connect path before returning,
        // so the state can be checked at once.
        val service = Robolectric.buildService(SvpnVpnService::class.java, Intent(SvpnVpnService.ACTION_CONNECT))
            .create().startCommand(0, 1).get()
        assertEquals(TunnelState.CONNECTED, TunnelStateStore.snapshot().first)
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals(app.getString(R.string.vpn_notification_title), notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(app.getString(R.string.vpn_notification_text), notification.extras.getString(Notification.EXTRA_TEXT))
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        assertEquals(app.getString(R.string.vpn_channel_name), manager.getNotificationChannel(notification.channelId).name)

        // Called directly with start id 2, as a second start of the running service.
        service.onStartCommand(Intent(SvpnVpnService.ACTION_DISCONNECT), 0, 2)
        assertEquals(TunnelState.DISCONNECTED, TunnelStateStore.snapshot().first)
        assertTrue(shadowOf(service).isForegroundStopped)
        assertTrue(shadowOf(service).notificationShouldRemoved)
    }
}
