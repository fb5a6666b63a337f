/*
 * Turns sleep sessions into JSON ingest requests, one per data-source batch. sessionBatches picks
 * the batches: either one batch tagged with the configured source, or groups keyed by a source
 * guessed from each session's package name. buildRequests then wraps each batch with the shared
 * provider, device and timezone fields. Sessions and their stages are written with
 * epoch-millisecond times, and blank or null text fields are left out rather than written empty.
 */
package xyz.zalrebex.app

import org.json.JSONArray
import org.json.JSONObject

object SleepIngestPayloadBuilder {
  /**
   * Returns one request per batch, so grouping by inferred source can turn one call into several
   * posts; an empty session list throws IllegalArgumentException from sessionBatches.
   */
  fun buildRequests(
    sessions: List<HealthConnectSleepSessionPayload>,
    sourceDevice: String?,
    timezone: String?,
    sleepDataSource: SleepDataSourceSetting
  ): List<JSONObject> {
    return sessionBatches(sessions, sleepDataSource).map { batch ->
      buildRequest(
        sessions = batch.sessions,
        sourceDevice = sourceDevice,
        timezone = timezone,
        dataSource = batch.dataSource
      )
    }
  }

  fun buildRequest(
    sessions: List<HealthConnectSleepSessionPayload>,
    sourceDevice: String?,
    timezone: String?,
    dataSource: String?
  ): JSONObject {
    // Checked again here because buildRequest is public and can be called without going through
    // sessionBatches.
    require(sessions.isNotEmpty()) { "At least one sleep session is required." }
    return JSONObject()
      .put("provider", "health_connect")
      .putOptionalText("dataSource", dataSource)
      .putOptionalText("sourceDevice", sourceDevice)
      .putOptionalText("timezone", timezone)
      .put(
        "records",
        JSONArray().apply {
          sessions.forEach { session ->
            put(session.toJson())
          }
        }
      )
  }

  /**
   * Batches come out in the order each source first appears, since groupBy keeps insertion order;
   * sessions whose source can't be inferred share one batch keyed by null, which buildRequest then
   * omits as dataSource.
   */
  internal fun sessionBatches(
    sessions: List<HealthConnectSleepSessionPayload>,
    sleepDataSource: SleepDataSourceSetting
  ): List<HealthConnectSleepSessionBatch> {
    require(sessions.isNotEmpty()) { "At least one sleep session is required." }
    // A non-null payloadValue overrides inference and returns early with every session in a single
    // batch.
    sleepDataSource.payloadValue?.let { dataSource ->
      return listOf(
        HealthConnectSleepSessionBatch(
          dataSource = dataSource,
          sessions = sessions
        )
      )
    }

    // Without an explicit source, group sessions by the source inferred from their package.
    return sessions.groupBy { session ->
      inferDataSourceFromPackage(session.sourcePackageName)
    }.map { (dataSource, groupedSessions) ->
      HealthConnectSleepSessionBatch(
        dataSource = dataSource,
        sessions = groupedSessions
      )
    }
  }

  private fun HealthConnectSleepSessionPayload.toJson(): JSONObject {
    return JSONObject()
      .put("startTime", startTime.toEpochMilli())
      .putOptionalText("startZoneOffset", startZoneOffset?.id)
      .put("endTime", endTime.toEpochMilli())
      .putOptionalText("endZoneOffset", endZoneOffset?.id)
      .putOptionalText("sourcePackageName", sourcePackageName)
      .put("metadata", metadataJson())
      .put(
        "stages",
        JSONArray().apply {
          stages.forEach { stage ->
            put(stage.toJson())
          }
        }
      )
  }

  /**
   * The package name is trimmed and only written as dataOrigin.packageName when non-blank,
   * matching how putOptionalText treats sourcePackageName on the session itself.
   */
  private fun HealthConnectSleepSessionPayload.metadataJson(): JSONObject {
    return JSONObject()
      .putOptionalText("id", metadataId)
      .putOptionalText("clientRecordId", clientRecordId)
      .putOptionalLong("lastModifiedTime", lastModifiedTime?.toEpochMilli())
      .also { json ->
        val packageName = sourcePackageName?.trim()?.takeIf { it.isNotBlank() }
        if (packageName != null) {
          json.put(
            "dataOrigin",
            JSONObject().put("packageName", packageName)
          )
        }
      }
  }

  private fun HealthConnectSleepStagePayload.toJson(): JSONObject {
    return JSONObject()
      .put("startTime", startTime.toEpochMilli())
      .put("endTime", endTime.toEpochMilli())
      .put("stage", stage)
  }

  /**
   * Trims before storing, so " UTC " is written as "UTC", while null, empty and whitespace-only
   * values add no key at all; returns the same object so calls can be chained.
   */
  private fun JSONObject.putOptionalText(name: String, value: String?): JSONObject {
    value
      ?.trim()
      ?.takeIf { it.isNotBlank() }
      ?.let { trimmed ->
        put(name, trimmed)
      }
    return this
  }

  private fun JSONObject.putOptionalLong(name: String, value: Long?): JSONObject {
    value?.let { number ->
      put(name, number)
    }
    return this
  }

  /**
   * Matching is case-insensitive substring search, so "com.fitbit.FitbitMobile" gives
   * "google_health". The withings check runs first, so a name containing both "nokia" and "google"
   * maps to "withings". Blank or unmatched names give null.
   */
  private fun inferDataSourceFromPackage(sourcePackageName: String?): String? {
    val normalizedPackage = sourcePackageName?.trim()?.lowercase().orEmpty()
    if (normalizedPackage.isBlank()) return null
    return when {
      normalizedPackage.contains("withings") || normalizedPackage.contains("nokia") -> "withings"
      normalizedPackage.contains("fitbit") ||
        normalizedPackage.contains("google") ||
        normalizedPackage.contains("pixel") -> "google_health"
      else -> null
    }
  }
}
