/*
 * Exposes VPN control and status to JavaScript running in a WebView. The page calls the annotated
 * methods to ask for VPN permission, start or stop the WireGuard tunnel, and read state. After
 * each start or stop finishes, the bridge pushes the current state JSON back to the page as a
 * window event.
 */
package top.dorvotro.svpn.app.bridge

import android.app.Activity
import android.webkit.JavascriptInterface
import android.webkit.WebView
import org.json.JSONObject
import top.dorvotro.svpn.app.BuildConfig
import top.dorvotro.svpn.app.vpn.TunnelStateStore
import top.dorvotro.svpn.app.vpn.WireGuardManager

class SvpnJsBridge(
    private val activity: Activity,
    private val webView: WebView,
    private val onPrepareVpn: () -> Unit
) {
    @JavascriptInterface
    fun requestVpnPermission() {
        // JavaScript interface methods are invoked off the main thread, so onPrepareVpn is posted
        // to the UI thread.
        activity.runOnUiThread { onPrepareVpn() }
    }

    @JavascriptInterface
    fun startVpn(configText: String) {
        val context = activity.applicationContext
        // Returns at once; the manager works on its own executor, and the callback then emits
        // whatever state that work stored.
        WireGuardManager.start(context, configText) {
            emitTunnelStateToPage()
        }
    }

    /**
     * Behaves exactly like startVpn, under a second JavaScript name.
     */
    @JavascriptInterface
    fun connectVPN(config: String) {
        startVpn(config)
    }

    @JavascriptInterface
    fun stopVpn() {
        WireGuardManager.stop {
            emitTunnelStateToPage()
        }
    }

    @JavascriptInterface
    fun disconnectVPN() {
        stopVpn()
    }

    @JavascriptInterface
    fun getTunnelState(): String {
        return TunnelStateStore.asJson()
    }

    @JavascriptInterface
    fun getVPNStatus(): String {
        return getTunnelState()
    }

    @JavascriptInterface
    fun getAppInfo(): String {
        return JSONObject()
            .put("platform", "android")
            .put("versionName", BuildConfig.VERSION_NAME)
            .put("homeUrl", "https://portal.example/")
            .toString()
    }

    fun emitTunnelStateToPage() {
        val payload = getTunnelState()
        // Callbacks arrive on the manager's executor thread, so evaluateJavascript is posted to
        // the WebView's thread. The payload is a JSON object inserted directly as the event
        // detail.
        webView.post {
            webView.evaluateJavascript(
                "window.dispatchEvent(new CustomEvent('svpn-native-state', { detail: $payload }));",
                null
            )
        }
    }
}
