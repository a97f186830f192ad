// Stand-in for the VPN service's HTTP API that SvpnApi calls, which cannot be had here. Written from
// what SvpnApi sends and what MainActivity reads: the node table from a JSON file, a daily free
// allowance per wallet used up by its sessions' time, WireGuard configs with a fresh client key.
// Sign-in accepts any bearer token that is not blank; billing answers unpaid (no subscription).
// Start: mvn test-compile exec:java [-Dstub.port=8080] (see README).
package top.dorvotro.svpn.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.wireguard.crypto.KeyPair
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import java.time.ZoneOffset
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONArray
import org.json.JSONObject

class SvpnApiStandIn(private val nodesFile: File, private val dailyFreeSeconds: Long = 1800) {
    private class Session(val id: String, val wallet: String, val startedAt: Long) {
        @Volatile var endedAt: Long? = null
    }

    private class Refusal(val code: Int, message: String) : Exception(message)

    private val sessions = ConcurrentHashMap<String, Session>()
    private val hostByWallet = ConcurrentHashMap<String, Int>()
    private val nextHost = AtomicInteger(2)
    private var server: HttpServer? = null

    /** Listens on the loopback address; port 0 takes a free one. Returns the port. */
    fun start(port: Int): Int {
        val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        http.createContext("/api/", ::handle)
        http.start()
        server = http
        return http.address.port
    }

    fun stop() {
        server?.stop(0)
    }

    private fun handle(exchange: HttpExchange) {
        val (code, body) = try {
            200 to route(exchange).put("success", true)
        } catch (refusal: Refusal) {
            refusal.code to JSONObject().put("success", false).put("message", refusal.message)
        } catch (error: Exception) {
            500 to JSONObject().put("success", false).put("message", error.toString())
        }
        val bytes = body.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun route(exchange: HttpExchange): JSONObject {
        val method = exchange.requestMethod
        val path = exchange.requestURI.path
        if (method == "GET" && path == "/api/nodes") {
            return JSONObject().put("rows", JSONArray(nodes().map {
                JSONObject().put("id", it.getInt("id")).put("name", it.getString("name"))
                    .put("region", it.getString("region")).put("protocol", it.getString("protocol"))
            }))
        }
        if (method == "GET" && path == "/api/access/status") {
            return access(required(query(exchange)["address"], "address"))
        }
        if (method != "POST" || !path.startsWith("/api/vpn/")) {
            throw Refusal(404, "未知接口：$method $path")
        }
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        if (token.isNullOrBlank()) {
            throw Refusal(401, "未登录")
        }
        val payload = exchange.requestBody.bufferedReader().use { it.readText() }
            .let { if (it.isBlank()) JSONObject() else JSONObject(it) }
        return when (path) {
            "/api/vpn/connect" -> connect(required(payload.optString("address"), "address"), payload.optInt("nodeId", -1))
            "/api/vpn/session/start" -> startSession(required(payload.optString("address"), "address"))
            "/api/vpn/session/heartbeat" -> heartbeat(session(payload))
            "/api/vpn/session/end" -> session(payload).also { endIfRunning(it) }.let(::sessionJson)
            else -> throw Refusal(404, "未知接口：$method $path")
        }
    }

    private fun connect(wallet: String, nodeId: Int): JSONObject {
        val node = nodes().firstOrNull { it.getInt("id") == nodeId } ?: throw Refusal(404, "节点不存在：$nodeId")
        requireAllowance(wallet)
        val host = hostByWallet.computeIfAbsent(wallet) { nextHost.getAndIncrement() }
        val config = """
            |[Interface]
            |PrivateKey = ${KeyPair().privateKey.toBase64()}
            |Address = 10.66.${host / 256}.${host % 256}/32
            |DNS = 1.1.1.1
            |
            |[Peer]
            |PublicKey = ${node.getString("publicKey")}
            |AllowedIPs = 0.0.0.0/0
            |Endpoint = ${node.getString("endpoint")}
            |""".trimMargin()
        return JSONObject().put("nodeConfig", JSONObject().put("name", node.getString("name")).put("config", config))
    }

    private fun startSession(wallet: String): JSONObject {
        requireAllowance(wallet)
        val session = Session(UUID.randomUUID().toString(), wallet, System.currentTimeMillis())
        sessions[session.id] = session
        return sessionJson(session)
    }

    private fun heartbeat(session: Session): JSONObject {
        if (remainingSeconds(session.wallet) <= 0) {
            endIfRunning(session)
        }
        return sessionJson(session)
    }

    private fun endIfRunning(session: Session) {
        synchronized(session) {
            if (session.endedAt == null) session.endedAt = System.currentTimeMillis()
        }
    }

    private fun sessionJson(session: Session): JSONObject = JSONObject()
        .put("session", JSONObject()
            .put("sessionId", session.id)
            .put("status", if (session.endedAt == null) "ACTIVE" else "ENDED"))
        .put("access", access(session.wallet))

    private fun access(wallet: String): JSONObject {
        val remaining = remainingSeconds(wallet)
        return JSONObject()
            .put("canUse", remaining > 0)
            .put("freeEligible", remaining > 0)
            .put("subscriptionActive", false)
            .put("dailyFree", JSONObject().put("remainingSeconds", remaining))
    }

    /** Today's (UTC) allowance less the time of the wallet's sessions started today. */
    private fun remainingSeconds(wallet: String): Long {
        val now = System.currentTimeMillis()
        val used = sessions.values
            .filter { it.wallet == wallet && day(it.startedAt) == day(now) }
            .sumOf { (it.endedAt ?: now) - it.startedAt } / 1000
        return (dailyFreeSeconds - used).coerceAtLeast(0)
    }

    private fun requireAllowance(wallet: String) {
        if (remainingSeconds(wallet) <= 0) throw Refusal(403, "今日免费额度已用完")
    }

    private fun session(payload: JSONObject): Session =
        sessions[payload.optString("sessionId")] ?: throw Refusal(404, "会话不存在")

    private fun nodes(): List<JSONObject> {
        val table = JSONArray(nodesFile.readText())
        return (0 until table.length()).map { table.getJSONObject(it) }
    }

    private fun query(exchange: HttpExchange): Map<String, String> =
        exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.contains('=') }.associate {
            val (key, value) = it.split('=', limit = 2)
            key to URLDecoder.decode(value, "UTF-8")
        }

    private fun required(value: String?, name: String): String =
        value?.trim().takeUnless { it.isNullOrEmpty() } ?: throw Refusal(400, "缺少参数：$name")

    private fun day(millis: Long) = Instant.ofEpochMilli(millis).atZone(ZoneOffset.UTC).toLocalDate()

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val port = SvpnApiStandIn(File(args.getOrElse(1) { "stubs/nodes.json" }))
                .start(args.getOrElse(0) { "8080" }.toInt())
            println("SVPN API stand-in: http://127.0.0.1:$port")
            Thread.currentThread().join()
        }
    }
}
