/*
 * Runs SleepReportService with a fake SleepSessionReader and two IngestServerStandIn servers for
 * prod and dev. The tests check that each data-source batch goes to every reporting target, that
 * one target's failure is rethrown only after the other posts are sent, and that a settings error
 * is raised before any read.
 */
package xyz.zalrebex.app

import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.IngestServerStandIn

@RunWith(RobolectricTestRunner::class)
class SleepReportServiceTest {
    private val prod = IngestServerStandIn(0, "prod-key")
    private val dev = IngestServerStandIn(0, "dev-key")
    /**
     * Counts reader calls across both reports in a test, showing whether a report reached the
     * reader.
     */
    private var reads = 0
    private val reader = object : SleepSessionReader {
        override suspend fun readRecentSleepSessions(days: Long): List<HealthConnectSleepSessionPayload> {
            reads++
            assertEquals(7L, days)
            // Three sessions: two from Withings and one from Fitbit, each 50 s long and starting
            // 100 s apart.
            return listOf("com.withings.wiscale2", "com.fitbit.FitbitMobile", "com.withings.wiscale2").mapIndexed { index, source ->
                HealthConnectSleepSessionPayload(Instant.ofEpochSecond(index * 100L), null, Instant.ofEpochSecond(index * 100L + 50), null, "id-$index", null, source, null, emptyList())
            }
        }
    }

    @After
    fun stopServers() {
        prod.close()
        dev.close()
    }

    private fun report(prodKey: String, devMode: Boolean) = runBlocking {
        SleepReportService(reader).reportRecentSleep(
            ZalrebexSettingsSnapshot(prod.baseUrl, prodKey, devMode, dev.baseUrl, "dev-key", SleepDataSourceSetting.Infer),
        )
    }

    @Test
    fun postsEachDataSourceBatchToEveryTarget() {
        // Worked example: Infer yields a withings batch of two and a google_health batch of one,
        // so each server gets two requests and three records. The result counts 3 sessions and 2
        // targets.
        assertEquals(SleepReportResult(sessionsReported = 3, targetsReported = 2), report("prod-key", devMode = true))

        for (server in listOf(prod, dev)) {
            assertEquals(listOf("withings", "google_health"), server.requests.map { it.getString("dataSource") })
            assertEquals(3, server.records.size)
        }
        // With dev mode off only prod is posted to: prod goes from 2 to 4 requests while dev stays
        // at 2.
        report("prod-key", devMode = false)
        assertEquals(listOf(4, 2), listOf(prod, dev).map { it.requests.size })
    }

    @Test
    fun firstFailureIsRethrownAfterTheOtherPostsAreSent() {
        // The wrong prod key gives a 401, yet dev still receives both batches before the exception
        // surfaces.
        val failure = assertThrows(ApiRequestException::class.java) { report("wrong", devMode = true) }

        assertEquals(401, failure.statusCode)
        assertEquals(2, dev.requests.size)
        // A blank prod key with dev mode off leaves no target. That throws
        // IllegalArgumentException, and reads stays at 1 from the first report, so the reader is
        // never called.
        assertThrows(IllegalArgumentException::class.java) { report(" ", devMode = false) }
        assertEquals(1, reads)
    }
}
