/*
 * Bundles the environment, base URL and bearer key for one ingest request.
 */
package xyz.zalrebex.app

data class ZalrebexApiTarget(
  val environment: ZalrebexApiEnvironment,
  val apiBaseUrl: String,
  val apiKey: String,
)
