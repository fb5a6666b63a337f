/*
 * Abstraction for posting a JSON sleep ingest payload to an API target.
 */
package xyz.zalrebex.app

import org.json.JSONObject

interface SleepIngestClient {
    suspend fun postSleepIngest(target: ZalrebexApiTarget, payload: JSONObject): ApiResponse
}
