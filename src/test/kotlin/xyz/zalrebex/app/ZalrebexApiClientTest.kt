/*
 * Posts a fixed JSON payload with ZalrebexApiClient to IngestServerStandIn and checks the
 * response, the bearer key, tolerance of a trailing slash on the base URL, and the fields of
 * ApiRequestException for a wrong key, an unknown path and an unavailable server.
 */
package xyz.zalrebex.app

import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.IngestServerStandIn

// Robolectric, not plain JUnit: coroutines' exception recovery touches android.os.Build and breaks later sandboxes.
@RunWith(RobolectricTestRunner::class)
class ZalrebexApiClientTest {
    private val server = IngestServerStandIn(0, "key")
    /**
     * One record with startTime 1 and endTime 2, which the server reports as accepted: 1.
     */
    private val payload = JSONObject().put("provider", "health_connect")
        .put("records", JSONArray().put(JSONObject().put("startTime", 1).put("endTime", 2)))

    @After
    fun stopServer() = server.close()

    /**
     * Each call makes a new client aimed at the Prod environment, with the base URL and key given.
     */
    private fun post(baseUrl: String = server.baseUrl, key: String = "key") = runBlocking {
        ZalrebexApiClient().postSleepIngest(ZalrebexApiTarget(ZalrebexApiEnvironment.Prod, baseUrl, key), payload)
    }

    private fun failure(baseUrl: String = server.baseUrl, key: String = "key") =
        assertThrows(ApiRequestException::class.java) { post(baseUrl, key) }

    @Test
    fun postsTheRequestWithTheBearerKey() {
        val response = post()

        assertEquals(202, response.statusCode)
        assertEquals(1, JSONObject(response.body).getInt("accepted"))
        // The server must receive exactly the payload's JSON, once.
        assertEquals(listOf(payload.toString()), server.requests.map { it.toString() })
        // A base URL ending in "/" must still reach the ingest endpoint.
        assertEquals(202, post(baseUrl = "${server.baseUrl}/").statusCode)
    }

    @Test
    fun failuresCarryTheApiMessageOrTheStatusAndTellIfRetryable() {
        val wrongKey = failure(key = "other")
        assertEquals(401, wrongKey.statusCode)
        // The exception's message comes from the API's error body when that body has one.
        assertEquals("Invalid API key.", wrongKey.message)
        // A 401 is not retryable, so SleepReportWorker would fail the run instead of retrying.
        assertFalse(wrongKey.isRetryable)

        // The server's own 404 page has no error.message.
        assertEquals("API request failed with status 404.", failure(baseUrl = "${server.baseUrl}/elsewhere").message)

        server.unavailable = true
        assertTrue(failure().isRetryable)
        // A blank key throws IllegalArgumentException rather than ApiRequestException.
        assertThrows(IllegalArgumentException::class.java) { post(key = " ") }
    }
}
