/*
 * Drives a VPN client screen that takes a server base URL, wallet and token from text inputs,
 * calls SvpnApi to list nodes, check access, connect and end sessions, and hands the returned
 * WireGuard config to WireGuardManager. Network calls run one at a time on ioExecutor, and view
 * changes are posted back to mainHandler, so both threads read and write currentSessionId,
 * selectedNodeId and the current node fields. A connect runs connect, then startSession, then the
 * tunnel start in that order, after which a heartbeat repeats every 60 seconds until disconnect,
 * an ENDED session or destroy. Inputs and the session id are saved to shared preferences each time
 * a log line is appended.
 */
package top.dorvotro.svpn.app

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.net.VpnService
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts

import java.util.concurrent.Executors

import org.json.JSONArray
import org.json.JSONObject

import top.dorvotro.svpn.app.databinding.ActivityMainBinding
import top.dorvotro.svpn.app.net.SvpnApi
import top.dorvotro.svpn.app.vpn.TunnelState
import top.dorvotro.svpn.app.vpn.TunnelStateStore
import top.dorvotro.svpn.app.vpn.WireGuardManager

class MainActivity : ComponentActivity() {
    private lateinit var binding: ActivityMainBinding

    /**
     * With a single thread, queued requests run in click order, so a disconnect tapped during a
     * connect waits until the connect block finishes.
     */
    private val ioExecutor = Executors.newSingleThreadExecutor()
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Created on first use, which is restoreSavedInputs during onCreate.
     */
    private val prefs by lazy { getSharedPreferences("svpn_native_prefs", MODE_PRIVATE) }

    /**
     * Set by startSession or restored from preferences, cleared on disconnect or an ENDED
     * heartbeat; while null, sendHeartbeat does no network call.
     */
    private var currentSessionId: String? = null
    /**
     * Null until a node button is tapped or renderNodes picks the first row, and passed to connect
     * as-is, including null.
     */
    private var selectedNodeId: Int? = null
    private var currentNodeConfig: String = ""
    private var currentNodeName: String = ""

    /**
     * Reposts itself 60,000 ms after each run whether or not a heartbeat was sent, so the chain
     * stops only through removeCallbacks.
     */
    private val heartbeatRunnable = object : Runnable {
        override fun run() {
            sendHeartbeat()
            mainHandler.postDelayed(this, 60_000)
        }
    }

    /**
     * RESULT_OK moves the shared tunnel state to PREPARING, anything else to ERROR, and the status
     * line is redrawn in both cases.
     */
    private val vpnPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        if (it.resultCode == RESULT_OK) {
            TunnelStateStore.set(TunnelState.PREPARING, "")
        } else {
            TunnelStateStore.set(TunnelState.ERROR, "用户拒绝了 VPN 权限")
        }
        renderTunnelState()
        if (it.resultCode != RESULT_OK) {
            toast("")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Prepares the tunnel backend before any click handler can call start or stop.
        WireGuardManager.ensureBackend(applicationContext)

        restoreSavedInputs()
        bindActions()
        // If permission is missing, the system dialog is shown at launch, before any connect.
        prepareVpnPermission()
        renderTunnelState()

        appendLog("原生页面已启动")
    }

    override fun onResume() {
        super.onResume()
        // Tunnel state can change while paused, for example during the permission dialog, so the
        // status line is redrawn on return.
        renderTunnelState()
    }

    override fun onDestroy() {
        // Cancelling the pending heartbeat first stops it from queueing work on an executor that
        // is shutting down.
        mainHandler.removeCallbacks(heartbeatRunnable)
        ioExecutor.shutdown()
        super.onDestroy()
    }

    private fun bindActions() {
        binding.openWebShellBtn.setOnClickListener {
            startActivity(Intent(this, WebShellActivity::class.java))
        }
        binding.saveAuthBtn.setOnClickListener {
            saveInputs()
            toast("")
        }
        binding.loadNodesBtn.setOnClickListener {
            runAsync("") {
                val result = SvpnApi.getNodes(baseUrl())
                requireSuccess(result, "")
                // A missing rows key is treated as an empty list, which renders the empty-state
                // text.
                val rows = result.body.optJSONArray("rows") ?: JSONArray()
                renderNodes(rows)
            }
        }
        binding.refreshAccessBtn.setOnClickListener {
            runAsync("") {
                val result = SvpnApi.getAccessStatus(baseUrl(), wallet())
                requireSuccess(result, "")
                renderAccess(result.body)
            }
        }
        binding.connectBtn.setOnClickListener {
            // Runs on the main thread before the connect request is queued.
            prepareVpnPermission()
            runAsync("") {
                val authToken = token()
                val authWallet = wallet()
                val connectResult = SvpnApi.connect(baseUrl(), authToken, authWallet, selectedNodeId)
                requireSuccess(connectResult, "")

                // Throwing here aborts the block before a session or tunnel is started; runAsync
                // shows the message.
                val nodeConfig = connectResult.body.optJSONObject("nodeConfig")
                    ?: throw IllegalStateException("nodeConfig 缺失")
                currentNodeConfig = nodeConfig.optString("config")
                currentNodeName = nodeConfig.optString("name", "")
                mainHandler.post { binding.configOutput.setText(currentNodeConfig) }

                // The session is keyed by node name, with an empty name if the server sent none.
                val startResult = SvpnApi.startSession(baseUrl(), authToken, authWallet, currentNodeName)
                requireSuccess(startResult, "创建会话失败")
                val session = startResult.body.optJSONObject("session")
                currentSessionId = session?.optString("sessionId")
                mainHandler.post { binding.sessionText.setText("${currentSessionId ?: "-"}$currentNodeName") }
                val access = startResult.body.optJSONObject("access") ?: JSONObject()
                renderAccess(access)

                // The completion callback posts to mainHandler so the status redraw runs on the UI
                // thread whichever thread invokes it.
                WireGuardManager.start(applicationContext, currentNodeConfig) {
                    mainHandler.post {
                        renderTunnelState()
                        appendLog("$currentNodeName")
                    }
                }

                // Removing before posting keeps repeated connects from running two heartbeat
                // chains.
                mainHandler.removeCallbacks(heartbeatRunnable)
                mainHandler.postDelayed(heartbeatRunnable, 60_000)
            }
        }
        binding.disconnectBtn.setOnClickListener {
            runAsync("") {
                val sessionId = currentSessionId
                val authToken = token()
                // The server call is made only when both a session id and a token exist; its
                // result is not checked.
                if (!sessionId.isNullOrBlank() && authToken.isNotBlank()) {
                    SvpnApi.endSession(baseUrl(), authToken, sessionId)
                }
                currentSessionId = null
                mainHandler.removeCallbacks(heartbeatRunnable)
                WireGuardManager.stop {
                    mainHandler.post {
                        renderTunnelState()
                        binding.sessionText.setText("会话：已断开")
                        appendLog("")
                    }
                }
            }
        }
        binding.copyConfigBtn.setOnClickListener {
            // Reads the text view, so it copies whatever config was last shown.
            val config = binding.configOutput.text?.toString().orEmpty()
            if (config.isBlank()) {
                toast("暂无配置可复制")
                return@setOnClickListener
            }
            val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
            clipboard.setPrimaryClip(ClipData.newPlainText("", config))
            toast("")
        }
    }

    private fun renderNodes(rows: JSONArray) {
        // Posted so it can be called from ioExecutor; the whole list is rebuilt each time.
        mainHandler.post {
            binding.nodesContainer.removeAllViews()
            if (rows.length() == 0) {
                val empty = TextView(this).apply {
                    text = "暂无可用节点"
                    setTextColor(0xFF8DA0C9.toInt())
                }
                binding.nodesContainer.addView(empty)
                return@post
            }

            for (i in 0 until rows.length()) {
                // Non-object entries are skipped, and a missing id reads as 0.
                val node = rows.optJSONObject(i) ?: continue
                val nodeId = node.optInt("id")
                val nodeName = node.optString("name")
                val nodeRegion = node.optString("region", "")
                val protocol = node.optString("protocol", "")

                val btn = Button(this).apply {
                    text = "$nodeRegion $nodeName ($protocol)"
                    setOnClickListener {
                        selectedNodeId = nodeId
                        appendLog("已选择节点：$nodeName")
                        toast("$nodeName")
                    }
                }
                binding.nodesContainer.addView(btn)
                // Only the first row becomes the default, and an earlier choice is kept across
                // reloads.
                if (selectedNodeId == null) {
                    selectedNodeId = nodeId
                }
            }
            // Counts all rows, including skipped ones: three rows with one non-object log 3 but
            // show two buttons.
            appendLog("节点加载完成：${rows.length()}")
        }
    }

    private fun renderAccess(data: JSONObject) {
        mainHandler.post {
            // Missing keys read as false or 0; when subscriptionActive is true the remaining
            // seconds are not shown.
            val free = data.optJSONObject("dailyFree") ?: JSONObject()
            val freeEligible = data.optBoolean("freeEligible")
            val canUse = data.optBoolean("canUse")
            val subscriptionActive = data.optBoolean("subscriptionActive")
            val remainingSeconds = free.optInt("remainingSeconds")
            val quota = if (subscriptionActive) "订阅期内可用" else "${remainingSeconds}"
            val access = if (canUse) "" else ""
            val eligibility = if (freeEligible) "" else ""
            binding.accessText.text = "$access$eligibility$quota"
        }
    }

    /**
     * Touches views directly, so it must run on the main thread; background callers post it.
     */
    private fun renderTunnelState() {
        val (state, message) = TunnelStateStore.snapshot()
        binding.statusText.text = "${state.name} | $message"
    }

    private fun sendHeartbeat() {
        // Called on the main thread by heartbeatRunnable; it returns without a request when there
        // is no session or token.
        val sessionId = currentSessionId ?: return
        val authToken = token()
        if (authToken.isBlank()) {
            return
        }
        ioExecutor.execute {
            try {
                val result = SvpnApi.heartbeat(baseUrl(), authToken, sessionId)
                // A false success only logs the message; the heartbeat keeps running.
                if (!result.body.optBoolean("success")) {
                    appendLog("${result.body.optString("message")}")
                    return@execute
                }
                val session = result.body.optJSONObject("session")
                if (session?.optString("status") == "ENDED") {
                    currentSessionId = null
                    // heartbeatRunnable has already reposted itself by the time this runs, so this
                    // removal cancels that pending run.
                    mainHandler.removeCallbacks(heartbeatRunnable)
                    appendLog("")
                }
                result.body.optJSONObject("access")?.let { renderAccess(it) }
            } catch (error: Exception) {
                appendLog("${error.message}")
            }
        }
    }

    /**
     * Runs action on ioExecutor; any Exception becomes a toast and a log line, and the action
     * itself must post any view updates.
     */
    private fun runAsync(title: String, action: () -> Unit) {
        appendLog("$title...")
        ioExecutor.execute {
            try {
                action()
            } catch (error: Exception) {
                mainHandler.post {
                    toast(error.message ?: "")
                    appendLog("${error.message}")
                }
            }
        }
    }

    private fun requireSuccess(result: SvpnApi.ApiResult, fallback: String) {
        // Both the HTTP code and the body flag must pass: a 200 with success false still throws,
        // using the server message or else fallback.
        if (result.code !in 200..299 || !result.body.optBoolean("success")) {
            val message = result.body.optString("message")
            throw IllegalStateException(if (message.isNotBlank()) message else fallback)
        }
    }

    private fun prepareVpnPermission() {
        // A null intent means permission is already granted, so the state goes straight to
        // PREPARING.
        val intent = VpnService.prepare(this)
        if (intent == null) {
            TunnelStateStore.set(TunnelState.PREPARING, "")
            renderTunnelState()
        } else {
            vpnPermissionLauncher.launch(intent)
        }
    }

    private fun restoreSavedInputs() {
        binding.baseUrlInput.setText(prefs.getString("base_url", "https://api.example/"))
        binding.walletInput.setText(prefs.getString("wallet", ""))
        binding.tokenInput.setText(prefs.getString("token", ""))
        // Restoring the session id lets a later disconnect end it on the server, but no heartbeat
        // is scheduled for it here.
        currentSessionId = prefs.getString("session_id", null)
        if (!currentSessionId.isNullOrBlank()) {
            binding.sessionText.setText("${currentSessionId}")
        }
    }

    private fun saveInputs() {
        // A null session id removes the stored key, so a cleared session is not restored on the
        // next launch.
        prefs.edit()
            .putString("base_url", baseUrl())
            .putString("wallet", wallet())
            .putString("token", token())
            .putString("session_id", currentSessionId)
            .apply()
    }

    private fun baseUrl(): String {
        val input = binding.baseUrlInput.text?.toString()?.trim().orEmpty()
        val fallback = "https://api.example/".trimEnd('/')
        if (input.isBlank()) {
            return fallback
        }
        val normalized = input.trimEnd('/')
        if (!normalized.startsWith("http://") && !normalized.startsWith("https://")) {
            return fallback
        }
        return normalized
    }

    /**
     * Trimmed, and empty when the field has no text.
     */
    private fun wallet(): String = binding.walletInput.text?.toString()?.trim().orEmpty()

    private fun token(): String = binding.tokenInput.text?.toString()?.trim().orEmpty()

    /**
     * Posts to mainHandler, so any thread can call it.
     */
    private fun appendLog(message: String) {
        mainHandler.post {
            val old = binding.logText.text?.toString().orEmpty()
            // Once the log exceeds 3000 characters, only the last 2500 are kept before the new
            // line is appended.
            val nextRaw = if (old.length > 3000) old.takeLast(2500) else old
            binding.logText.text = "$nextRaw\n- $message"
            // Every log line also saves the current inputs and session id.
            saveInputs()
        }
    }

    private fun toast(text: String) {
        // Must run on the main thread; background paths post before calling it.
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show()
    }
}
