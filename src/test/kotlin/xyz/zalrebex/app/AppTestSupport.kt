package xyz.zalrebex.app

import android.app.Application
import android.os.Looper
import android.os.Process
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.metadata.Metadata
import androidx.work.impl.WorkManagerImpl
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.HealthConnectStandIn
import stubs.IngestServerStandIn

/** Health Connect and the ingest server as stand-ins, a fresh WorkManager, and waits for the app's work. */
abstract class AppTest {
    val app: Application = RuntimeEnvironment.getApplication()
    val server = IngestServerStandIn(0, "key")

    @Before
    fun startStandIns() {
        WorkManagerImpl.setDelegate(null)
        HealthConnectStandIn.install()
    }

    @After
    fun stopServer() = server.close()

    fun grant(vararg permissions: String) = permissions.forEach {
        app.packageManager.grantRuntimePermission(app.packageName, it, Process.myUserHandle())
    }

    fun grantSleep() = grant(*HealthConnectReporter.REQUIRED_PERMISSIONS.toTypedArray())

    fun setTarget(key: String = "key") =
        ZalrebexSettings(app).save(server.baseUrl, key, false, "", "", SleepDataSourceSetting.Infer)

    /** Inserts one session a start time, as another app writing to Health Connect. */
    fun insertSleep(vararg starts: Instant) = runBlocking {
        HealthConnectClient.getOrCreate(app).insertRecords(
            starts.map { SleepSessionRecord(it, null, it.plus(Duration.ofHours(1)), null, metadata = Metadata.manualEntry()) },
        )
    }

    /** Runs the main looper while reads and posts go on other threads, until [done] holds. */
    fun settleUntil(timeoutMillis: Long = 10_000, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMillis
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done() || System.currentTimeMillis() > deadline) return
            Thread.sleep(20)
        }
    }
}
