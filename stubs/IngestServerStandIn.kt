/*
 * Stand-in for the sleep-ingest API, which can't be had here: POST /api/schedule/sleep/ingest on
 * loopback, checking the bearer key and the request's shape, storing records by their id. Used by
 * the tests and the README's start only.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject

class IngestServerStandIn(port: Int, private val apiKey: String) : AutoCloseable {
    /** Stored records by record id, so a repeated report does not double them. */
    val records = ConcurrentHashMap<String, JSONObject>()

    /** Every request that was taken, in order. */
    val requests = CopyOnWriteArrayList<JSONObject>()

    /** Answers 503 while true, as the API does while it is down. */
    @Volatile var unavailable = false

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
        createContext(INGEST_PATH) { exchange -> exchange.use { handle(it) } }
        start()
    }

    val baseUrl: String
        get() = "http://127.0.0.1:${server.address.port}"

    private fun handle(exchange: HttpExchange) {
        val body = exchange.requestBody.readBytes().decodeToString()
        val request = runCatching { JSONObject(body) }.getOrNull()
        val sessions = request?.optJSONArray("records")
        when {
            exchange.requestMethod != "POST" || exchange.requestURI.path != INGEST_PATH ->
                answerError(exchange, 404, "No such endpoint.")
            unavailable -> answerError(exchange, 503, "Sleep ingest is down for maintenance.")
            exchange.requestHeaders.getFirst("Authorization") != "Bearer $apiKey" ->
                answerError(exchange, 401, "Invalid API key.")
            request == null || request.optString("provider").isBlank() || sessions == null || sessions.length() == 0 ->
                answerError(exchange, 400, "A provider and at least one record are required.")
            (0 until sessions.length()).any { !hasTimes(sessions.optJSONObject(it)) } ->
                answerError(exchange, 400, "Every record needs a startTime and an endTime.")
            else -> {
                println(
                    "ingest: dataSource=${request.optString("dataSource", "-")} " +
                        "sourceDevice=${request.optString("sourceDevice", "-")} " +
                        "timezone=${request.optString("timezone", "-")} records=${sessions.length()}",
                )
                for (index in 0 until sessions.length()) {
                    val record = sessions.getJSONObject(index)
                    val id = record.optJSONObject("metadata")?.optString("id").orEmpty()
                    records[id.ifBlank { record.toString() }] = record
                }
                requests += request
                answer(exchange, 202, JSONObject().put("accepted", sessions.length()))
            }
        }
    }

    private fun hasTimes(record: JSONObject?): Boolean =
        record != null && record.opt("startTime") is Number && record.opt("endTime") is Number

    private fun answerError(exchange: HttpExchange, status: Int, message: String) {
        answer(exchange, status, JSONObject().put("error", JSONObject().put("message", message)))
    }

    private fun answer(exchange: HttpExchange, status: Int, json: JSONObject) {
        val bytes = json.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    override fun close() {
        server.stop(0)
    }

    companion object {
        const val INGEST_PATH = "/api/schedule/sleep/ingest"
    }
}
