/*
 * The README's start: launches MainActivity as the launcher does, under Robolectric, with the
 * Health Connect stand-in in place and, given ingestPort, the ingest-server stand-in, then takes
 * the steps a user would and prints each screen. The README lists its properties and steps.
 */
package start

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.metadata.Metadata
import androidx.work.WorkManager
import java.time.Duration
import java.time.Instant
import java.time.ZoneOffset
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubs.HealthConnectStandIn
import stubs.IngestServerStandIn
import xyz.zalrebex.app.SleepReportWorker

@RunWith(RobolectricTestRunner::class)
class AppStart {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * The stack of open screens; the last one is shown, and launch pushes while takeStep pops
     * finished ones.
     */
    private val screens = ArrayDeque<ActivityController<out Activity>>()

    @Test
    fun start() {
        // Setting healthConnect to "none" skips installing HealthConnectStandIn and inserting
        // nights.
        if (System.getProperty("healthConnect") != "none") {
            HealthConnectStandIn.install()
            // An unset backgroundRead property gives null, and null.toBoolean() is false, so
            // background read is not offered.
            HealthConnectStandIn.backgroundReadOffered = System.getProperty("backgroundRead").toBoolean()
            // Three nights by default; a non-numeric value throws NumberFormatException.
            insertNights(System.getProperty("nights", "3").toInt())
        }
        // The ingest server starts only when ingestPort is set, with "dev-key" as its default key,
        // and it is closed after the last step.
        val server = System.getProperty("ingestPort")?.let { port ->
            IngestServerStandIn(port.toInt(), System.getProperty("ingestKey", "dev-key"))
                .also { println("ingest-server stand-in at ${it.baseUrl}") }
        }
        // Goes through launch, so the launcher intent is resolved to the app's own launcher
        // activity.
        launch(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName))
        show()
        // Steps are separated by ";" and trimmed, with empty ones dropped; each one is echoed,
        // taken, and followed by a print of the resulting screen.
        System.getProperty("steps", "").split(";").map { it.trim() }.filter { it.isNotEmpty() }.forEach { step ->
            println("> $step")
            takeStep(step)
            show()
        }
        server?.close()
    }

    /** Sleep that another app wrote to Health Connect: one session a night, ending this morning. */
    private fun insertNights(nights: Int) {
        // Worked example: with 3 nights, the sessions end 1 h, 25 h and 49 h ago, each last 7
        // hours in UTC, and carry client record ids night-0 to night-2.
        val end = Instant.now().minus(Duration.ofHours(1))
        val records = (0 until nights).map { night ->
            val wake = end.minus(Duration.ofDays(night.toLong()))
            SleepSessionRecord(
                startTime = wake.minus(Duration.ofHours(7)),
                startZoneOffset = ZoneOffset.UTC,
                endTime = wake,
                endZoneOffset = ZoneOffset.UTC,
                metadata = Metadata.manualEntry(clientRecordId = "night-$night"),
            )
        }
        // Zero nights makes no insert call at all.
        if (records.isNotEmpty()) runBlocking { HealthConnectClient.getOrCreate(app).insertRecords(records) }
    }

    private fun takeStep(step: String) {
        // limit = 3 keeps spaces in typed text: "type prodApiKeyInput my key" gives the words
        // type, prodApiKeyInput and "my key".
        val words = step.split(" ", limit = 3)
        val activity = screens.last().get()
        // Resolves the view from its id name given as the second word of the step.
        fun <T : View> view(): T = activity.findViewById(activity.resources.getIdentifier(words[1], "id", app.packageName))
        when (words[0]) {
            "tap" -> view<View>().performClick()
            "type" -> view<EditText>().setText(words.getOrElse(2) { "" })
            "pick" -> view<Spinner>().setSelection(words[2].toInt())
            "allow", "deny" -> HealthConnectStandIn.answerPermissionRequest(activity, words[0] == "allow")
            "open" -> launch(Intent(words[1]).setPackage(app.packageName))
            "back" -> activity.finish()
            "later" -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(words[1].toLong()))
            else -> println("unknown step: $step")
        }
        // After settling, an activity the step started is taken from the application's shadow and
        // opened as the next screen.
        settle()
        shadowOf(app).nextStartedActivity?.let { launch(it) }
        // Finished screens are popped and destroyed, but never the last one; the screen beneath is
        // started, resumed and settled again.
        while (screens.size > 1 && screens.last().get().isFinishing) {
            screens.removeLast().pause().stop().destroy()
            screens.last().start().resume()
            settle()
        }
    }

    /** Opens the app's screen for [intent]; other apps' screens, such as Health Connect's, are answered by steps. */
    private fun launch(intent: Intent) {
        // Intents that resolve to no activity here, other apps' screens included, are ignored;
        // such screens are answered by allow or deny steps.
        val info = app.packageManager.resolveActivity(intent, 0)?.activityInfo ?: return
        // The current screen is paused and stopped before the next one is built, as with real
        // navigation.
        screens.lastOrNull()?.pause()?.stop()
        // targetActivity is used when the intent matched an activity-alias, and the activity's own
        // name otherwise.
        val screen = Class.forName(info.targetActivity ?: info.name).asSubclass(Activity::class.java)
        screens += Robolectric.buildActivity(screen, intent).setup()
        settle()
    }

    /** Lets the screen's work, posts to the stand-in included, finish. */
    private fun settle() {
        // A fixed wait of about 1.5 s of real time rather than a condition: 30 rounds, each idling
        // the main looper and then sleeping 50 ms.
        repeat(30) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }

    private fun show() {
        val activity = screens.last().get()
        println("[${activity.javaClass.simpleName}]")
        describe(activity.findViewById(android.R.id.content))
        // Shows the state and attempt count of each entry under the worker's unique name, or
        // "none".
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork(SleepReportWorker.UNIQUE_WORK_NAME).get()
        println("  background work: ${work.joinToString { "${it.state}, attempts ${it.runAttemptCount}" }.ifEmpty { "none" }}")
    }

    private fun describe(view: View) {
        // Views without an id print with an empty name.
        val name = if (view.id == View.NO_ID) "" else view.resources.getResourceEntryName(view.id)
        // The first matching branch wins, so the order matters. Spinner is checked before
        // ViewGroup, CompoundButton before Button, and EditText before TextView, because each
        // later type is a supertype of the earlier one. A hidden view prints only when it has a
        // name, and a hidden group's children are not walked.
        when {
            view.visibility != View.VISIBLE -> if (name.isNotEmpty()) println("  (hidden) $name")
            view is Spinner -> println("  $name: ${view.selectedItem}")
            view is CompoundButton -> println("  $name: [${if (view.isChecked) "on" else "off"}] ${view.text}")
            view is Button -> println("  $name: [${view.text}]${if (view.isEnabled) "" else " (disabled)"}")
            // An empty field prints its hint in parentheses instead of nothing.
            view is EditText -> println("  $name: ${view.text.ifEmpty { "(${view.hint})" }}")
            view is TextView -> println("  ${if (name.isEmpty()) "" else "$name: "}${view.text}")
            view is ViewGroup -> (0 until view.childCount).forEach { describe(view.getChildAt(it)) }
        }
    }
}
