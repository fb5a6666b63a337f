/*
 * Drives MainActivity under Robolectric on top of AppTest's Health Connect and ingest server
 * setup. The tests check how the status text, the Connect button's visibility and the Report
 * button's enabled state follow the granted permissions and the reporting target. They also check
 * which permissions Connect asks for, what a manual report posts, and the repeated reporting while
 * the screen is resumed. Each test must call controller.setup() before touching views, because the
 * activity's layout exists only after onCreate has run.
 */
package xyz.zalrebex.app

import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.TextView
import java.time.Duration
import java.time.Instant
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowServiceManager
import stubs.HealthConnectStandIn

@RunWith(RobolectricTestRunner::class)
class MainActivityTest : AppTest() {
    /**
     * single() throws unless REQUIRED_PERMISSIONS holds exactly one entry, so these tests treat
     * sleep read as the only foreground permission.
     */
    private val sleepRead = HealthConnectReporter.REQUIRED_PERMISSIONS.single()
    private val backgroundRead = HealthConnectReporter.BACKGROUND_READ_PERMISSION
    private val controller = Robolectric.buildActivity(MainActivity::class.java)
    private val activity get() = controller.get()
    /**
     * A getter, so every use reads the TextView afresh instead of keeping the text from the first
     * read.
     */
    private val status get() = activity.findViewById<TextView>(R.id.statusText).text.toString()

    private fun button(id: Int) = activity.findViewById<Button>(id)

    /**
     * The condition never holds, so settleUntil idles the main looper for the full 300 ms. That
     * gives the reads and posts the click started time to finish.
     */
    private fun tapAndSettle(id: Int) {
        button(id).performClick()
        settleUntil(timeoutMillis = 300) { false }
    }

    /** The status once reports have settled, with whether Connect shows and Report is enabled. */
    private fun screen(): Triple<String, Boolean, Boolean> {
        // The triple is read only after a second refresh has settled, so a result from work the
        // first refresh started has had time to land before the screen is sampled.
        tapAndSettle(R.id.refreshStatusButton)
        tapAndSettle(R.id.refreshStatusButton)
        return Triple(status, button(R.id.connectHealthButton).visibility == View.VISIBLE, button(R.id.reportSleepButton).isEnabled)
    }

    @Test
    fun statusFollowsHealthConnectPermissionsAndTarget() {
        // The Health Connect object offers the background read permission, so Connect stays
        // visible until that permission is granted as well.
        HealthConnectStandIn.backgroundReadOffered = true
        controller.setup()
        // With nothing granted: the missing-permission status, Connect shown and Report disabled.
        assertEquals(Triple(app.getString(R.string.status_health_permission_missing), true, false), screen())

        grantSleep()
        // The sleep read alone enables Report even without a target; Connect still shows because
        // background read is offered but not yet granted.
        assertEquals(Triple(app.getString(R.string.status_reporting_target_required), true, true), screen())

        setTarget()
        assertEquals(Triple(app.getString(R.string.status_auto_reporting_foreground_active), true, true), screen())

        grant(backgroundRead)
        // Only the background grant hides Connect and switches the status from foreground to
        // background reporting.
        assertEquals(Triple(app.getString(R.string.status_auto_reporting_background_active), false, true), screen())
    }

    @Test
    fun statusWithoutHealthConnectIsUnavailable() {
        // Robolectric reports the "healthconnect" service as absent, so the status is unavailable
        // and neither button is usable.
        ShadowServiceManager.setServiceAvailability("healthconnect", false)
        controller.setup()

        assertEquals(Triple(app.getString(R.string.status_health_unavailable), false, false), screen())
    }

    @Test
    fun connectAsksForSleepReadAndBackgroundReadOnlyWhenOffered() {
        controller.setup()
        button(R.id.connectHealthButton).performClick()
        // Background read is not offered here, so the request holds exactly the sleep read.
        assertArrayEquals(arrayOf(sleepRead), shadowOf(activity).lastRequestedPermission.requestedPermissions)
        // A denial sets the denied status at once, which is why no settling happens before the
        // check.
        HealthConnectStandIn.answerPermissionRequest(activity, allow = false)
        assertEquals(app.getString(R.string.status_health_permission_denied), status)

        HealthConnectStandIn.backgroundReadOffered = true
        button(R.id.connectHealthButton).performClick()
        // Compared as a set because the order of the two requested permissions is not asserted.
        assertEquals(setOf(sleepRead, backgroundRead), shadowOf(activity).lastRequestedPermission.requestedPermissions.toSet())
        HealthConnectStandIn.answerPermissionRequest(activity, allow = true)
        settleUntil { status == app.getString(R.string.status_reporting_target_required) }
        assertEquals(app.getString(R.string.status_reporting_target_required), status)
    }

    @Test
    fun reportSleepPostsTheLastSevenDaysAndShowsTheResult() {
        val now = Instant.now()
        // Worked example: the sessions start 167 h and 169 h ago, and seven days is 168 h, so only
        // the first falls inside the window. Each report therefore carries one record.
        insertSleep(now.minus(Duration.ofHours(167)), now.minus(Duration.ofHours(169)))
        grantSleep()
        setTarget()
        controller.setup()
        val reported = app.getString(R.string.status_reported_sleep, 1, 1)
        // setup() alone already reports, so the test waits for that first result before clicking
        // Report.
        settleUntil { status == reported }

        button(R.id.reportSleepButton).performClick()
        settleUntil { status == reported }
        assertEquals(reported, status)
        // Two requests, one from setup and one from the click, with one record each.
        assertEquals(listOf(1, 1), server.requests.map { it.getJSONArray("records").length() })
        // The data source the server receives for sessions written by insertSleep under the Infer
        // setting.
        assertEquals("withings", server.requests[0].getString("dataSource"))
        // Both posts carry the same session, yet the server's records map ends up holding a single
        // entry with the expected start time.
        assertEquals(now.minus(Duration.ofHours(167)).toEpochMilli(), server.records.values.single().getLong("startTime"))

        // The server only accepts "key", so the next report fails and the status shows the API's
        // own message.
        setTarget(key = "wrong")
        button(R.id.reportSleepButton).performClick()
        settleUntil { status == "Invalid API key." }
        assertEquals("Invalid API key.", status)
    }

    @Test
    fun reportWithoutTargetOrSleepSaysSo() {
        grantSleep()
        controller.setup()
        tapAndSettle(R.id.reportSleepButton)
        assertEquals(app.getString(R.string.status_reporting_target_required), status)

        setTarget()
        tapAndSettle(R.id.reportSleepButton)
        assertEquals(app.getString(R.string.status_no_sleep_records), status)
        assertEquals(0, server.requests.size)
    }

    @Test
    fun visibleScreenReportsAtOnceThenEveryFiveMinutesUntilPaused() {
        insertSleep(Instant.now().minus(Duration.ofHours(8)))
        grantSleep()
        setTarget()
        controller.setup()
        val reported = app.getString(R.string.status_reported_sleep, 1, 1)
        settleUntil { status == reported }
        assertEquals(1, server.requests.size)

        // Advancing the main looper's clock by five minutes fires the screen's next scheduled
        // report.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5))
        settleUntil { server.requests.size == 2 && status == reported }
        assertEquals(2, server.requests.size)

        // Once paused, fifteen minutes of looper time and 300 ms of real settling produce no
        // further post.
        controller.pause()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15))
        settleUntil(timeoutMillis = 300) { false }
        assertEquals(2, server.requests.size)

        // Resuming reports at once, without waiting for the next five-minute mark.
        controller.resume()
        settleUntil { server.requests.size == 3 }
        assertEquals(3, server.requests.size)
    }
}
