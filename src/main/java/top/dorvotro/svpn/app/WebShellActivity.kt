/*
 * Shows the app's web page in a WebView and exposes a bridge object to its scripts under
 * JS_BRIDGE_NAME. The bridge gets prepareVpnPermission as a callback. Consent goes through
 * VpnService.prepare and, when the system must ask, through the result launcher; each path stores
 * PREPARING or ERROR in TunnelStateStore and then pushes it to the page. The client shows a
 * loading bar during loads and moves to a fallback asset on main-frame errors.
 */
package top.dorvotro.svpn.app

import android.graphics.Bitmap
import android.net.VpnService
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts

import top.dorvotro.svpn.app.bridge.SvpnJsBridge
import top.dorvotro.svpn.app.databinding.ActivityWebShellBinding
import top.dorvotro.svpn.app.vpn.TunnelState
import top.dorvotro.svpn.app.vpn.TunnelStateStore

class WebShellActivity : ComponentActivity() {
    private lateinit var binding: ActivityWebShellBinding
    private lateinit var bridge: SvpnJsBridge

    /**
     * Registered as a field because result launchers must be registered before the activity
     * starts. The callback reads bridge, which onCreate sets before any launch can happen.
     */
    private val vpnPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        if (it.resultCode == RESULT_OK) {
            TunnelStateStore.set(TunnelState.PREPARING, "")
        } else {
            TunnelStateStore.set(TunnelState.ERROR, "用户拒绝了 VPN 权限")
        }
        bridge.emitTunnelStateToPage()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityWebShellBinding.inflate(layoutInflater)
        setContentView(binding.root)

        bridge = SvpnJsBridge(this, binding.webView) { prepareVpnPermission() }
        binding.webView.settings.javaScriptEnabled = true
        binding.webView.addJavascriptInterface(bridge, JS_BRIDGE_NAME)
        binding.webView.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                binding.loadingBar.visibility = View.VISIBLE
                binding.hintText.text = "正在加载：$url"
            }

            override fun onPageFinished(view: WebView, url: String) {
                binding.loadingBar.visibility = View.GONE
                binding.hintText.text = url
                binding.topTitle.text = view.title
            }

            // WebViewClient hands this form the main frame's errors only.
            @Deprecated("Deprecated in Java")
            override fun onReceivedError(view: WebView, errorCode: Int, description: String?, failingUrl: String?) {
                // Without this check, a fallback page that fails would keep reloading itself.
                if (failingUrl != BuildConfig.SVPN_FALLBACK_ASSET_URL) {
                    view.loadUrl(BuildConfig.SVPN_FALLBACK_ASSET_URL)
                }
            }
        }
        binding.webView.loadUrl(BuildConfig.SVPN_HOME_URL)
    }

    private fun prepareVpnPermission() {
        // A null intent means consent is already held, so the state goes straight to PREPARING
        // without a dialog.
        val intent = VpnService.prepare(this)
        if (intent == null) {
            TunnelStateStore.set(TunnelState.PREPARING, "")
            bridge.emitTunnelStateToPage()
        } else {
            vpnPermissionLauncher.launch(intent)
        }
    }

    companion object {
        const val JS_BRIDGE_NAME = "SvpnNative"
    }
}
