/*
 * Groups sleep session payloads with an optional data source string.
 */
package xyz.zalrebex.app

data class HealthConnectSleepSessionBatch(
    val dataSource: String?,
    val sessions: List<HealthConnectSleepSessionPayload>,
)
