/*
 * Drives MainActivity under Robolectric against a local SvpnApiStandIn, with a fresh server and
 * nodes file for each test. It checks what reaches the screen, the shared preferences,
 * TunnelStateStore and the server. Most actions hand work to the app's threads, so tests click
 * through click(), which idles the main looper, and then poll with waitFor until the expected view
 * or preference changes. launch() answers the consent request and fills the inputs; connected()
 * builds on it to load nodes and connect.
 */
package top.dorvotro.svpn.app

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService
import top.dorvotro.svpn.app.net.SvpnApi
import top.dorvotro.svpn.app.vpn.TunnelState
import top.dorvotro.svpn.app.vpn.TunnelStateStore
import top.dorvotro.svpn.stubs.SvpnApiStandIn

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val nodesFile = File.createTempFile("nodes", ".json")
    private val api = SvpnApiStandIn(nodesFile)
    private lateinit var baseUrl: String

    @Before
    fun startApi() {
        File("stubs/nodes.json").copyTo(nodesFile, overwrite = true)
        // Port 0 lets the server pick a free port. baseUrl keeps its trailing slash, which the
        // restore test trims when comparing.
        baseUrl = "http://127.0.0.1:${api.start(0)}/"
    }

    @After
    fun stopApi() {
        api.stop()
        nodesFile.delete()
    }

    @Test
    fun startsAsksForConsentAndShowsTheTunnelState() {
        val activity = launch()

        // PREPARING follows from launch() answering the consent request with RESULT_OK.
        assertEquals(TunnelState.PREPARING, TunnelStateStore.snapshot().first)
        assertTrue(text(activity, R.id.statusText).startsWith("PREPARING"))
        assertTrue(text(activity, R.id.logText).contains("原生页面已启动"))
    }

    @Test
    fun refusedVpnPermissionIsAnError() {
        // Built without launch() so the consent request is still pending and can be answered with
        // RESULT_CANCELED.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val consent = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_CANCELED, Intent())
        idle()

        assertEquals(TunnelState.ERROR to "用户拒绝了 VPN 权限", TunnelStateStore.snapshot())
        assertEquals("ERROR | 用户拒绝了 VPN 权限", text(activity, R.id.statusText))
    }

    @Test
    fun savedInputsAreRestoredAtTheNextStart() {
        val first = launch()
        click(first, R.id.saveAuthBtn)

        // With fill set to false, the inputs hold only what the app restored from the earlier
        // save.
        val next = launch(fill = false)
        assertEquals(baseUrl.trimEnd('/'), text(next, R.id.baseUrlInput))
        assertEquals("0xabc", text(next, R.id.walletInput))
        assertEquals("t-1", text(next, R.id.tokenInput))
    }

    @Test
    fun loadsNodesAndConnectsToTheOneSelected() {
        val activity = launch()
        val nodes = loadNodes(activity)
        assertEquals(listOf("HK 香港 1 (wireguard)", "JP 东京 1 (wireguard)", "SG 新加坡 1 (wireguard)"),
            (0 until nodes.childCount).map { (nodes.getChildAt(it) as Button).text.toString() })

        // The second button is the JP node, hence the jp1 endpoint in the expected config.
        nodes.getChildAt(1).performClick()
        click(activity, R.id.connectBtn)
        waitFor { text(activity, R.id.configOutput).isNotEmpty() }
        assertTrue(text(activity, R.id.configOutput).contains("Endpoint = jp1.vpn.example:51820"))

        // An empty table makes the next load show a single placeholder text instead of buttons.
        nodesFile.writeText("[]")
        click(activity, R.id.loadNodesBtn)
        waitFor { (nodes.getChildAt(0) as? TextView)?.text == "暂无可用节点" }
        assertEquals(1, nodes.childCount)
    }

    @Test
    fun showsTheAccessStatusOrTheServersRefusal() {
        val activity = launch()
        click(activity, R.id.refreshAccessBtn)
        waitFor { text(activity, R.id.accessText).isNotEmpty() }
        assertEquals("1800", text(activity, R.id.accessText))

        activity.findViewById<TextView>(R.id.walletInput)!!.text = ""
        click(activity, R.id.refreshAccessBtn)
        waitFor { ShadowToast.getTextOfLatestToast() == "缺少参数：address" }
    }

    @Test
    fun connectShowsConfigAndSessionAndBringsTheTunnelUp() {
        val activity = connected()

        assertTrue(text(activity, R.id.configOutput).startsWith("[Interface]"))
        assertTrue(text(activity, R.id.sessionText).endsWith("香港 1"))
        assertTrue(text(activity, R.id.statusText).startsWith("CONNECTED"))
    }

    @Test
    fun heartbeatFollowsAccessAndStopsOnceTheServerEndedTheSession() {
        val activity = connected()
        val sessionId = prefs(activity).getString("session_id", null)!!
        // Cleared so that the wait below passes only once a heartbeat writes the access text
        // again.
        activity.findViewById<TextView>(R.id.accessText)!!.text = ""

        // Advancing the main looper clock by 60 seconds runs any heartbeat scheduled within that
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60))
        waitFor { text(activity, R.id.accessText).isNotEmpty() }
        assertEquals(sessionId, prefs(activity).getString("session_id", null))

        // Once the server has ended the session, it reports ENDED on the next heartbeat, after
        // which the app must drop the stored id.
        SvpnApi.endSession(baseUrl, "t-1", sessionId)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60))
        waitFor { prefs(activity).getString("session_id", null) == null }
        // Duration.ZERO means nothing is left queued on the main looper, so no further heartbeat
        // was scheduled.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).nextScheduledTaskTime)
    }

    @Test
    fun disconnectEndsTheSessionAndTakesTheTunnelDown() {
        val activity = connected()
        val sessionId = prefs(activity).getString("session_id", null)!!
        click(activity, R.id.disconnectBtn)
        waitFor { text(activity, R.id.sessionText) == "会话：已断开" }

        assertTrue(text(activity, R.id.statusText).startsWith("DISCONNECTED"))
        val heartbeat = SvpnApi.heartbeat(baseUrl, "t-1", sessionId)
        assertEquals("ENDED", heartbeat.body.getJSONObject("session").getString("status"))
    }

    @Test
    fun copiesTheConfigToTheClipboard() {
        val activity = launch()
        click(activity, R.id.copyConfigBtn)
        assertEquals("暂无配置可复制", ShadowToast.getTextOfLatestToast())

        activity.findViewById<TextView>(R.id.configOutput)!!.text = "[Interface]"
        click(activity, R.id.copyConfigBtn)
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("[Interface]", clipboard.primaryClip!!.getItemAt(0).text)
    }

    @Test
    fun apiRefusalsKeepTheirStatusAndMessage() {
        val refused = SvpnApi.connect(baseUrl, "", "0xabc", 1)
        assertEquals(401, refused.code)
        assertEquals("未登录", refused.body.getString("message"))

        val notJson = SvpnApi.getNodes("${baseUrl}missing")
        assertEquals(404, notJson.code)
        assertEquals(false, notJson.body.getBoolean("success"))
        assertTrue(notJson.body.getString("message").contains("404"))
        assertNull(notJson.body.optJSONArray("rows"))
    }

    private fun launch(fill: Boolean = true): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Only a launch whose prepare still needs consent starts a request. It is answered with
        // RESULT_OK, and prepare is then set to need no consent for later launches in the test.
        shadowOf(activity).nextStartedActivityForResult?.let {
            shadowOf(activity).receiveResult(it.intent, Activity.RESULT_OK, Intent())
        }
        ShadowVpnService.setPrepareResult(null)
        if (fill) {
            activity.findViewById<TextView>(R.id.baseUrlInput)!!.text = baseUrl
            activity.findViewById<TextView>(R.id.walletInput)!!.text = "0xabc"
            activity.findViewById<TextView>(R.id.tokenInput)!!.text = "t-1"
        }
        idle()
        return activity
    }

    private fun connected(): MainActivity {
        val activity = launch()
        loadNodes(activity)
        click(activity, R.id.connectBtn)
        // Also waits for the session text, since callers read it and the stored session id right
        // afterwards.
        waitFor { text(activity, R.id.statusText).startsWith("CONNECTED") && text(activity, R.id.sessionText).isNotEmpty() }
        return activity
    }

    private fun loadNodes(activity: MainActivity): LinearLayout {
        val nodes = activity.findViewById<LinearLayout>(R.id.nodesContainer)!!
        click(activity, R.id.loadNodesBtn)
        waitFor { nodes.childCount > 0 }
        return nodes
    }

    /**
     * This name must match the file the app writes, or every lookup would find no session.
     */
    private fun prefs(activity: MainActivity) =
        activity.getSharedPreferences("svpn_native_prefs", Context.MODE_PRIVATE)

    private fun click(activity: MainActivity, id: Int) {
        activity.findViewById<android.view.View>(id)!!.performClick()
        idle()
    }

    private fun text(activity: MainActivity, id: Int): String =
        activity.findViewById<TextView>(id)!!.text.toString()
}

internal fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** The app works on its own threads and posts back to the main looper: run that until [done]. */
internal fun waitFor(done: () -> Boolean) {
    // Ten seconds bound the wait. The 20 ms sleep gives the app's worker threads time before the
    // looper is idled again.
    val deadline = System.currentTimeMillis() + 10_000
    while (true) {
        idle()
        if (done()) return
        check(System.currentTimeMillis() < deadline) { "timed out" }
        Thread.sleep(20)
    }
}
