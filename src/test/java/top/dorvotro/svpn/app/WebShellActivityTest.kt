/*
 * Opens WebShellActivity the way a user does, through MainActivity's button, then checks the
 * WebView setup, the client callbacks and the JS bridge. Bridge calls run the tunnel and report
 * through both TunnelStateStore and evaluated JavaScript, so tests wait for both before asserting.
 * request and error build the minimal objects that the error callback reads.
 */
package top.dorvotro.svpn.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.wireguard.config.Config
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService
import top.dorvotro.svpn.app.bridge.SvpnJsBridge
import top.dorvotro.svpn.app.vpn.TunnelState
import top.dorvotro.svpn.app.vpn.TunnelStateStore

@RunWith(RobolectricTestRunner::class)
class WebShellActivityTest {
    /**
     * Well-formed keys let WireGuard's Config.parse accept this text; the test below corrupts the
     * private key to get a parse error.
     */
    private val validConfig = """
        [Interface]
        PrivateKey = rFmghBHTJAKEzYyXQEavxPIiBfJYzIdydQCY+0STkYw=
        Address = 10.66.0.2/32

        [Peer]
        PublicKey = t6IkrHka/23VsEgvX6rYDXzFzYuvEhzpnmLzcwgXrwo=
        AllowedIPs = 0.0.0.0/0
        Endpoint = hk1.vpn.example:51820
    """.trimIndent()

    @Test
    fun opensFromMainActivityAndLoadsTheHomePageWithTheBridge() {
        val shell = openShell()
        val webView = shell.findViewById<WebView>(R.id.webView)!!

        assertEquals(BuildConfig.SVPN_HOME_URL, shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled)
        assertTrue(shadowOf(webView).getJavascriptInterface(WebShellActivity.JS_BRIDGE_NAME) is SvpnJsBridge)

        val client = shadowOf(webView).webViewClient
        client.onPageStarted(webView, BuildConfig.SVPN_HOME_URL, null)
        assertEquals(View.VISIBLE, shell.findViewById<View>(R.id.loadingBar)!!.visibility)
        client.onPageFinished(webView, BuildConfig.SVPN_HOME_URL)
        assertEquals(View.GONE, shell.findViewById<View>(R.id.loadingBar)!!.visibility)

        // Only the older onReceivedError form is overridden. WebViewClient's default request form
        // forwards only main-frame errors to it, so this subresource error leaves the loaded URL
        // as it was.
        client.onReceivedError(webView, request(BuildConfig.SVPN_HOME_URL, mainFrame = false), error())
        assertEquals(BuildConfig.SVPN_HOME_URL, shadowOf(webView).lastLoadedUrl)
        client.onReceivedError(webView, request(BuildConfig.SVPN_HOME_URL, mainFrame = true), error())
        assertEquals(BuildConfig.SVPN_FALLBACK_ASSET_URL, shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun bridgeStartsAndStopsTheTunnelAndTellsThePage() {
        val shell = openShell()
        val webView = shell.findViewById<WebView>(R.id.webView)!!
        val bridge = bridge(shell)

        bridge.connectVPN(validConfig)
        waitFor { TunnelStateStore.snapshot().first == TunnelState.CONNECTED && shadowOf(webView).lastEvaluatedJavascript != null }
        // The page learns the state through a dispatched svpn-native-state event whose detail is
        // the state JSON.
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.contains("'svpn-native-state', { detail: {\"state\":\"CONNECTED\""))
        assertEquals("CONNECTED", JSONObject(bridge.getVPNStatus()).getString("state"))

        bridge.stopVpn()
        waitFor { TunnelStateStore.snapshot().first == TunnelState.DISCONNECTED }

        val broken = validConfig.replace("rFmghBH", "not-a-key")
        // The expected error detail comes from the parser itself rather than being hard-coded.
        val parserMessage = runCatching { Config.parse(broken.byteInputStream()) }.exceptionOrNull()!!.message
        bridge.startVpn(broken)
        waitFor { TunnelStateStore.snapshot() == (TunnelState.ERROR to parserMessage) }

        val info = JSONObject(bridge.getAppInfo())
        assertEquals("android", info.getString("platform"))
        assertEquals(BuildConfig.VERSION_NAME, info.getString("versionName"))
        assertEquals(TunnelStateStore.asJson(), bridge.getTunnelState())
    }

    @Test
    fun bridgeAsksForVpnPermissionAndARefusalIsAnError() {
        val shell = openShell()
        val webView = shell.findViewById<WebView>(R.id.webView)!!
        // A non-null prepare result means consent is needed, so the launcher starts this intent.
        ShadowVpnService.setPrepareResult(Intent("consent"))

        bridge(shell).requestVpnPermission()
        idle()
        val consent = shadowOf(shell).nextStartedActivityForResult
        assertEquals("consent", consent.intent.action)

        shadowOf(shell).receiveResult(consent.intent, Activity.RESULT_CANCELED, Intent())
        idle()
        assertEquals(TunnelState.ERROR to "用户拒绝了 VPN 权限", TunnelStateStore.snapshot())
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.contains("用户拒绝了 VPN 权限"))
    }

    private fun openShell(): WebShellActivity {
        // With no consent needed, MainActivity starts no request, so the next started activity is
        // the one its button opens.
        ShadowVpnService.setPrepareResult(null)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.openWebShellBtn)!!.performClick()
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(WebShellActivity::class.java.name, intent.component!!.className)
        // Built from the same intent MainActivity started, as the system would do.
        return Robolectric.buildActivity(WebShellActivity::class.java, intent).setup().get()
    }

    private fun bridge(shell: WebShellActivity): SvpnJsBridge = shadowOf(shell.findViewById<WebView>(R.id.webView)!!)
        .getJavascriptInterface(WebShellActivity.JS_BRIDGE_NAME) as SvpnJsBridge

    /**
     * WebViewClient's default reads isForMainFrame, the URL, and the error's code and description;
     * the other members return fixed values.
     */
    private fun request(url: String, mainFrame: Boolean) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    private fun error() = object : WebResourceError() {
        override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
        override fun getDescription(): CharSequence = "net::ERR_NAME_NOT_RESOLVED"
    }
}
