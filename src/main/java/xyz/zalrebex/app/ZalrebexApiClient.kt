/*
 * Posts a JSON sleep payload with bearer auth to the target's ingest endpoint on the IO
 * dispatcher. It writes the body, reads the status and then the matching stream, and throws
 * ApiRequestException for any non-2xx status. The connection is disconnected in finally, even when
 * writing or reading throws.
 */
package xyz.zalrebex.app

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

class ZalrebexApiClient : SleepIngestClient {
  override suspend fun postSleepIngest(target: ZalrebexApiTarget, payload: JSONObject): ApiResponse =
    withContext(Dispatchers.IO) {
      // A blank key fails with IllegalArgumentException before any connection is opened.
      require(target.apiKey.isNotBlank()) { "API key is required for ${target.environment.displayName} reporting." }

      // Trailing slashes are stripped first, so a base ending in "/" still yields a single slash
      // before the path.
      val endpoint = "${target.apiBaseUrl.trimEnd('/')}/api/schedule/sleep/ingest"
      val connection = (URL(endpoint).openConnection() as HttpURLConnection).apply {
        requestMethod = "POST"
        connectTimeout = 15_000
        readTimeout = 20_000
        doOutput = true
        setRequestProperty("Accept", "application/json")
        setRequestProperty("Authorization", "Bearer ${target.apiKey}")
        setRequestProperty("Content-Type", "application/json")
      }

      try {
        connection.outputStream.use { stream ->
          stream.write(payload.toString().toByteArray(Charsets.UTF_8))
        }

        val statusCode = connection.responseCode
        val body = readResponseBody(connection)

        if (statusCode !in 200..299) {
          throw ApiRequestException(statusCode, errorMessage(statusCode, body))
        }

        ApiResponse(statusCode = statusCode, body = body)
      } finally {
        connection.disconnect()
      }
    }

  private fun readResponseBody(connection: HttpURLConnection): String {
    // Error statuses must be read from errorStream, since inputStream throws for them; a null
    // stream means no body and gives an empty string.
    val stream = if (connection.responseCode in 200..299) connection.inputStream else connection.errorStream
    if (stream == null) return ""

    return stream.use { input ->
      BufferedReader(InputStreamReader(input, Charsets.UTF_8)).readText()
    }
  }

  private fun errorMessage(statusCode: Int, body: String): String {
    // Reads error.message from a JSON body; malformed JSON or a missing or blank field falls back
    // to a generic message with the status code.
    val apiError = runCatching { JSONObject(body) }.getOrNull()?.optJSONObject("error")?.optString("message").orEmpty()
    return apiError.ifBlank { "API request failed with status $statusCode." }
  }
}
