/*
 * Holds one sleep session's start and end instants, optional zone offsets and metadata, and its
 * list of stage intervals.
 */
package xyz.zalrebex.app

import java.time.Instant
import java.time.ZoneOffset

data class HealthConnectSleepSessionPayload(
    val startTime: Instant,
    val startZoneOffset: ZoneOffset?,
    val endTime: Instant,
    val endZoneOffset: ZoneOffset?,
    val metadataId: String?,
    val clientRecordId: String?,
    val sourcePackageName: String?,
    val lastModifiedTime: Instant?,
    val stages: List<HealthConnectSleepStagePayload>,
)
