/*
 * Reads recent sleep sessions, builds the ingest requests once and posts every request to every
 * configured reporting target. Failures are collected rather than stopping the loop, and the first
 * one is rethrown only after all posts have been tried. Cancellation is the exception: it ends the
 * run at once.
 */
package xyz.zalrebex.app

import java.time.ZoneId
import java.util.concurrent.CancellationException

class SleepReportService(
  private val healthConnectReporter: SleepSessionReader,
  private val apiClient: SleepIngestClient = ZalrebexApiClient()
) {
  suspend fun reportRecentSleep(settings: ZalrebexSettingsSnapshot): SleepReportResult {
    val reportingTargets = settings.reportingTargets()
    // Checked before reading sessions, so a missing API key fails without touching the session
    // reader.
    require(reportingTargets.isNotEmpty()) {
      REPORTING_TARGET_REQUIRED_MESSAGE
    }
    val sessions = healthConnectReporter.readRecentSleepSessions()
    // With no sessions nothing is posted, yet targetsReported still reports the full target count.
    if (sessions.isEmpty()) {
      return SleepReportResult(
        sessionsReported = 0,
        targetsReported = reportingTargets.size
      )
    }
    val requests = SleepIngestPayloadBuilder.buildRequests(
      sessions = sessions,
      sourceDevice = AndroidDeviceInfo.sourceDeviceName(),
      timezone = ZoneId.systemDefault().id,
      sleepDataSource = settings.sleepDataSource
    )
    // Every request is sent to every target; the first failure is rethrown afterwards.
    val failures = mutableListOf<Throwable>()
    reportingTargets.forEach { target ->
      requests.forEach { request ->
        try {
          apiClient.postSleepIngest(target, request)
        } catch (cancelled: CancellationException) {
          throw cancelled
        } catch (failure: Exception) {
          failures += failure
        }
      }
    }
    if (failures.isNotEmpty()) {
      // With 2 targets and 3 requests, all 6 posts run; if any fail, only the earliest exception
      // escapes and the rest are dropped.
      throw failures.first()
    }
    return SleepReportResult(
      sessionsReported = sessions.size,
      targetsReported = reportingTargets.size
    )
  }

  companion object {
    const val REPORTING_TARGET_REQUIRED_MESSAGE =
      "Add a prod API key, or turn on dev mode and add a dev API key, before reporting sleep."
  }
}
