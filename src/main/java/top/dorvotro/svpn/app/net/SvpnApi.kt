/*
 * Wraps the backend's JSON HTTP endpoints. Each public method removes trailing slashes from the
 * base URL, appends its path, and optionally adds a JSON body and a bearer token. It then hands
 * these to one blocking request helper, which returns the status code together with a parsed body.
 * Every call does network I/O synchronously, so callers must run it off the main thread.
 */
package top.dorvotro.svpn.app.net

import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject

object SvpnApi {
    data class ApiResult(
        val code: Int,
        val body: JSONObject
    )

    fun getAccessStatus(baseUrl: String, wallet: String): ApiResult {
        /**
         * The wallet is trimmed and then URL-encoded, so reserved characters stay inside one query
         * value. For example, a trailing newline is dropped before encoding.
         */
        val encoded = URLEncoder.encode(wallet.trim(), "UTF-8")
        return request(
            method = "GET",
            url = "${baseUrl.trimEnd('/')}/api/access/status?address=$encoded",
            token = null,
            payload = null
        )
    }

    fun getNodes(baseUrl: String): ApiResult {
        return request(
            method = "GET",
            url = "${baseUrl.trimEnd('/')}/api/nodes",
            token = null,
            payload = null
        )
    }

    fun connect(baseUrl: String, token: String, wallet: String, nodeId: Int?): ApiResult {
        // org.json's put with a null value removes the key, so a null nodeId sends a body that has
        // no nodeId field.
        val payload = JSONObject()
            .put("address", wallet)
            .put("nodeId", nodeId)
        return request(
            method = "POST",
            url = "${baseUrl.trimEnd('/')}/api/vpn/connect",
            token = token,
            payload = payload
        )
    }

    fun startSession(baseUrl: String, token: String, wallet: String, nodeName: String): ApiResult {
        val payload = JSONObject()
            .put("address", wallet)
            .put("nodeName", nodeName)
        return request(
            method = "POST",
            url = "${baseUrl.trimEnd('/')}/api/vpn/session/start",
            token = token,
            payload = payload
        )
    }

    fun heartbeat(baseUrl: String, token: String, sessionId: String): ApiResult {
        val payload = JSONObject().put("sessionId", sessionId)
        return request(
            method = "POST",
            url = "${baseUrl.trimEnd('/')}/api/vpn/session/heartbeat",
            token = token,
            payload = payload
        )
    }

    fun endSession(baseUrl: String, token: String, sessionId: String): ApiResult {
        val payload = JSONObject().put("sessionId", sessionId)
        return request(
            method = "POST",
            url = "${baseUrl.trimEnd('/')}/api/vpn/session/end",
            token = token,
            payload = payload
        )
    }

    private fun request(method: String, url: String, token: String?, payload: JSONObject?): ApiResult {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            // Timeouts are in milliseconds: 12 s to connect and 15 s between reads. When one
            // expires, a SocketTimeoutException propagates out of request to the caller.
            connectTimeout = 12_000
            readTimeout = 15_000
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Content-Type", "application/json")
            // A null or blank token sends no Authorization header; the GET methods pass null.
            if (!token.isNullOrBlank()) {
                setRequestProperty("Authorization", "Bearer $token")
            }
        }

        // Only POST calls carry a payload. doOutput must be set before the body is written, and
        // the body must be written before responseCode is read.
        payload?.let {
            conn.doOutput = true
            OutputStreamWriter(conn.outputStream).use { writer ->
                writer.write(it.toString())
                writer.flush()
            }
        }

        // Reading responseCode sends the request and waits for the status. Connection failures
        // throw here instead of producing a code.
        val code = conn.responseCode
        // 2xx responses are read from inputStream and everything else from errorStream.
        // errorStream may be null, in which case text ends up empty.
        val stream = if (code in 200..299) conn.inputStream else conn.errorStream
        val text = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
        // Non-JSON responses are wrapped so callers always get an object
        val body = try {
            // An empty body becomes an empty object, not a parse error.
            if (text.isBlank()) JSONObject() else JSONObject(text)
        } catch (e: Exception) {
            // For example, an HTML error page returned with code 502 yields success false, with
            // the raw HTML as the message, alongside code 502.
            JSONObject().put("success", false).put("message", text)
        }
        return ApiResult(code = code, body = body)
    }
}
