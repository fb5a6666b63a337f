/*
 * Wraps the Health Connect client to check SDK availability and sleep permissions, and reads
 * recent sleep sessions as app payload objects. Each path that touches the client checks
 * availability first. readRecentSleepSessions throws unless the sleep read permission is granted.
 * It then queries sleep records from a window ending now and converts each record and its stages.
 * permissionsToRequest adds the background-read permission only when the device reports that
 * feature as available.
 */
package xyz.zalrebex.app

import android.content.Context
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.HealthConnectFeatures
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import java.time.Duration
import java.time.Instant

class HealthConnectReporter(private val context: Context) : SleepSessionReader {
    /**
     * Created on first access, so constructing the reporter does not contact Health Connect.
     */
    private val healthConnectClient: HealthConnectClient by lazy {
        HealthConnectClient.getOrCreate(context)
    }

    fun sdkStatus(): Int = HealthConnectClient.getSdkStatus(context)

    /**
     * Only SDK_AVAILABLE counts; any other status makes every permission check below return false.
     */
    fun isAvailable(): Boolean = sdkStatus() == HealthConnectClient.SDK_AVAILABLE

    suspend fun hasSleepPermission(): Boolean {
        if (!isAvailable()) return false
        val grantedPermissions = healthConnectClient.permissionController.getGrantedPermissions()
        // True only when every required permission is granted; the set currently holds just the
        // sleep read permission.
        return grantedPermissions.containsAll(REQUIRED_PERMISSIONS)
    }

    suspend fun hasBackgroundReadPermission(): Boolean {
        if (!isAvailable()) return false
        val grantedPermissions = healthConnectClient.permissionController.getGrantedPermissions()
        return BACKGROUND_READ_PERMISSION in grantedPermissions
    }

    /**
     * Evaluated left to right, so the second permission query is skipped when sleep permission is
     * missing.
     */
    suspend fun canReadSleepInBackground(): Boolean = hasSleepPermission() && hasBackgroundReadPermission()

    fun permissionsToRequest(): Set<String> {
        // The availability check short-circuits, so supportsBackgroundRead reaches the client only
        // when the SDK is available.
        return if (isAvailable() && supportsBackgroundRead()) {
            REQUIRED_PERMISSIONS + BACKGROUND_READ_PERMISSION
        } else {
            REQUIRED_PERMISSIONS
        }
    }

    override suspend fun readRecentSleepSessions(days: Long): List<HealthConnectSleepSessionPayload> {
        require(isAvailable()) { "Health Connect is not available." }
        // Either require throws IllegalArgumentException before any records are read.
        require(hasSleepPermission()) { "Health Connect sleep permission is not granted." }

        val end = Instant.now()
        // For example, days = 7 gives a window from seven days before the call up to the call
        // instant.
        val start = end.minus(Duration.ofDays(days))
        return healthConnectClient.readRecords(
            ReadRecordsRequest(
                recordType = SleepSessionRecord::class,
                timeRangeFilter = TimeRangeFilter.between(start, end),
            ),
        ).records.map { record -> record.toPayload() }
    }

    /**
     * Carries over session times and offsets, metadata ids, origin package and each stage's window
     * and stage code.
     */
    private fun SleepSessionRecord.toPayload(): HealthConnectSleepSessionPayload {
        return HealthConnectSleepSessionPayload(
            startTime = startTime,
            startZoneOffset = startZoneOffset,
            endTime = endTime,
            endZoneOffset = endZoneOffset,
            metadataId = metadata.id,
            clientRecordId = metadata.clientRecordId,
            sourcePackageName = metadata.dataOrigin.packageName,
            lastModifiedTime = metadata.lastModifiedTime,
            stages = stages.map { stage ->
                HealthConnectSleepStagePayload(
                    startTime = stage.startTime,
                    endTime = stage.endTime,
                    stage = stage.stage,
                )
            },
        )
    }

    // Treats any failure while querying feature support as "not supported".
    private fun supportsBackgroundRead(): Boolean {
        return runCatching {
            healthConnectClient.features.getFeatureStatus(
                HealthConnectFeatures.FEATURE_READ_HEALTH_DATA_IN_BACKGROUND,
            ) == HealthConnectFeatures.FEATURE_STATUS_AVAILABLE
        }.getOrDefault(false)
    }

    companion object {
        const val BACKGROUND_READ_PERMISSION =
            "android.permission.health.READ_HEALTH_DATA_IN_BACKGROUND"

        /**
         * Background read is kept out of this set because permissionsToRequest adds it only when
         * supported.
         */
        val REQUIRED_PERMISSIONS = setOf(
            HealthPermission.getReadPermission(SleepSessionRecord::class),
        )
    }
}
