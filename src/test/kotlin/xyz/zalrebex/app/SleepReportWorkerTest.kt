/*
 * Checks the scheduling of SleepReportWorker's unique periodic work. MainActivity should enqueue
 * it only with background read granted and cancel it once that grant is gone, and a run should
 * post the week's sessions and end in retry while the ingest server is unavailable. AppTest
 * supplies a fresh WorkManager for each test.
 */
package xyz.zalrebex.app

import androidx.work.WorkInfo
import androidx.work.WorkManager
import java.time.Duration
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SleepReportWorkerTest : AppTest() {
    /**
     * null before anything is enqueued; singleOrNull throws if the unique name ever lists more
     * than one entry.
     */
    private fun work(): WorkInfo? =
        WorkManager.getInstance(app).getWorkInfosForUniqueWork(SleepReportWorker.UNIQUE_WORK_NAME).get().singleOrNull()

    private fun grantBackgroundRead() {
        grantSleep()
        grant(HealthConnectReporter.BACKGROUND_READ_PERMISSION)
    }

    @Test
    fun mainScreenSchedulesWorkOnlyWithBackgroundRead() {
        grantBackgroundRead()
        setTarget()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        settleUntil { work() != null }
        // Not finished means the work is still scheduled, neither cancelled nor failed.
        assertEquals(false, work()?.state?.isFinished)

        app.packageManager.revokeRuntimePermission(app.packageName, HealthConnectReporter.BACKGROUND_READ_PERMISSION, android.os.Process.myUserHandle())
        // The refresh re-checks the grants, and after the revoke that should cancel the unique
        // work.
        activity.findViewById<android.widget.Button>(R.id.refreshStatusButton).performClick()
        settleUntil { work()?.state == WorkInfo.State.CANCELLED }
        assertEquals(WorkInfo.State.CANCELLED, work()?.state)
    }

    @Test
    fun runPostsTheWeeksSessionsAndRetriesWhenTheApiIsDown() {
        insertSleep(Instant.now().minus(Duration.ofDays(2)))
        grantBackgroundRead()
        setTarget()
        SleepReportWorker.enqueue(app)
        settleUntil { server.records.isNotEmpty() }
        assertEquals(1, server.records.size)

        server.unavailable = true
        // Cancelled first, since under KEEP a second enqueue would keep the still-scheduled work
        // instead of starting a new run.
        SleepReportWorker.cancel(app)
        SleepReportWorker.enqueue(app)
        // A retryable ApiRequestException makes doWork return retry, so the work is back in
        // ENQUEUED after exactly one attempt.
        settleUntil { work()?.let { it.state to it.runAttemptCount } == (WorkInfo.State.ENQUEUED to 1) }
        assertEquals(WorkInfo.State.ENQUEUED to 1, work()?.let { it.state to it.runAttemptCount })
    }
}
