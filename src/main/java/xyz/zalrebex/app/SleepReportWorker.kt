package xyz.zalrebex.app

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit

/**
 * Reports sleep in the background while Health Connect grants background reads; MainActivity
 * schedules and cancels it.
 */
class SleepReportWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val settings = ZalrebexSettings(applicationContext).load()
        val healthConnectReporter = HealthConnectReporter(applicationContext)
        // Without a target or the background grants there is nothing this run may do.
        if (!settings.hasReportingTarget() || !healthConnectReporter.canReadSleepInBackground()) {
            return Result.success()
        }
        return try {
            SleepReportService(healthConnectReporter).reportRecentSleep(settings)
            Result.success()
        } catch (e: ApiRequestException) {
            if (e.isRetryable) Result.retry() else Result.failure()
        }
    }

    companion object {
        const val UNIQUE_WORK_NAME = "sleep_report"
        private const val REPORT_INTERVAL_MINUTES = 15L

        /**
         * Keeps an existing schedule, so each status refresh does not restart the period.
         */
        fun enqueue(context: Context) {
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                UNIQUE_WORK_NAME,
                ExistingPeriodicWorkPolicy.KEEP,
                PeriodicWorkRequestBuilder<SleepReportWorker>(REPORT_INTERVAL_MINUTES, TimeUnit.MINUTES).build(),
            )
        }

        fun cancel(context: Context) {
            WorkManager.getInstance(context).cancelUniqueWork(UNIQUE_WORK_NAME)
        }
    }
}
