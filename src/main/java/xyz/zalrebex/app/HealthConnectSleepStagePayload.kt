/*
 * One sleep stage interval with start and end instants and an integer stage.
 */
package xyz.zalrebex.app

import java.time.Instant

data class HealthConnectSleepStagePayload(
    val startTime: Instant,
    val endTime: Instant,
    val stage: Int,
)
