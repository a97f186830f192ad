/*
 * Runs a foreground VPN service driven by intent actions. A connect action builds a tun interface
 * that captures all IPv4 traffic, posts an ongoing notification and records CONNECTED in
 * TunnelStateStore. A disconnect action, or destruction of the service, closes the interface,
 * records DISCONNECTED and stops the service.
 */
package top.dorvotro.svpn.app.vpn

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.net.VpnService
import android.os.ParcelFileDescriptor
import androidx.core.app.NotificationCompat
import top.dorvotro.svpn.app.MainActivity
import top.dorvotro.svpn.app.R

class SvpnVpnService : VpnService() {
    /**
     * Non-null exactly while an established interface is held. startTunnel uses it to ignore
     * repeat connects, and onDestroy uses it to decide whether cleanup is still needed.
     */
    private var tunnelInterface: ParcelFileDescriptor? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent, such as one from a sticky restart, or an unknown action changes nothing.
        when (intent?.action) {
            ACTION_CONNECT -> startTunnel()
            ACTION_DISCONNECT -> stopTunnel()
        }
        return START_STICKY
    }

    override fun onDestroy() {
        if (tunnelInterface != null) stopTunnel()
        super.onDestroy()
    }

    private fun startTunnel() {
        if (tunnelInterface != null) return

        TunnelStateStore.set(TunnelState.CONNECTING, "正在建立 Android VPN 隧道")

        // The builder sets a single host address, two DNS servers and a default route, so all IPv4
        // traffic enters this interface. Non-blocking mode makes reads on the descriptor return
        // immediately when no packet is waiting.
        val builder = Builder()
            .setSession("")
            .addAddress("10.0.0.2", 32)
            .addDnsServer("1.1.1.1")
            .addDnsServer("8.8.8.8")
            .addRoute("0.0.0.0", 0)
            .setBlocking(false)

        // establish returns null when the app has not been prepared for VPN use; that case is
        // handled below.
        tunnelInterface = builder.establish()

        if (tunnelInterface == null) {
            TunnelStateStore.set(TunnelState.ERROR, "")
            stopSelf()
            return
        }

        // The service enters the foreground only after a successful establish, so a failed start
        // never shows the notification.
        startForeground(NOTIFICATION_ID, buildNotification())
        TunnelStateStore.set(TunnelState.CONNECTED, "Android VPN 服务已启动，待接入开源内核")
    }

    private fun stopTunnel() {
        tunnelInterface?.close()
        tunnelInterface = null

        // Removes the notification along with the foreground status. stopSelf then leads to
        // onDestroy, where the already-null interface skips a second stopTunnel.
        stopForeground(STOP_FOREGROUND_REMOVE)
        TunnelStateStore.set(TunnelState.DISCONNECTED, "")
        stopSelf()
    }

    private fun buildNotification(): Notification {
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        val channel = NotificationChannel(
            CHANNEL_ID,
            getString(R.string.vpn_channel_name),
            NotificationManager.IMPORTANCE_LOW
        )
        // Creating a channel that already exists does not duplicate it, so calling this on every
        // start leaves one channel.
        manager.createNotificationChannel(channel)

        // Tapping the notification opens MainActivity. FLAG_IMMUTABLE prevents other apps from
        // filling in the wrapped intent.
        val openAppIntent = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_warning)
            .setContentTitle(getString(R.string.vpn_notification_title))
            .setContentText(getString(R.string.vpn_notification_text))
            .setContentIntent(openAppIntent)
            .setOngoing(true)
            .build()
    }

    companion object {
        const val ACTION_CONNECT = "top.dorvotro.svpn.action.CONNECT"
        const val ACTION_DISCONNECT = "top.dorvotro.svpn.action.DISCONNECT"
        private const val CHANNEL_ID = ""
        private const val NOTIFICATION_ID = 1001
    }
}
