/*
 * Shows whether Health Connect is usable and drives sleep reporting from one screen.
 * updateHealthStatus runs on create, on every resume, on the refresh button and after a full
 * permission grant. It sets the status text and buttons, starts or stops the foreground loop, and
 * enqueues or cancels SleepReportWorker. Both the loop and the manual button go through
 * reportRecentSleep, which loads fresh settings and uses sleepReportInFlight to keep runs from
 * overlapping. onPause stops only the loop and leaves any enqueued worker alone.
 */
package xyz.zalrebex.app

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.PermissionController
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlin.time.Duration.Companion.minutes

/**
 * Entry screen for sleep reporting.
 *
 * The in-app automatic report loop runs only while this activity is visible; when background
 * reads are granted, background reporting is left to [SleepReportWorker]. The manual button
 * triggers an immediate report.
 */
class MainActivity : ComponentActivity() {
    private lateinit var statusText: TextView
    private lateinit var settingsButton: Button
    private lateinit var connectHealthButton: Button
    private lateinit var reportSleepButton: Button
    private lateinit var settings: ZalrebexSettings
    private lateinit var healthConnectReporter: HealthConnectReporter
    private lateinit var sleepReportService: SleepReportService

    /**
     * Null or inactive means startAutoSleepReporting may launch a new loop; stopAutoSleepReporting
     * cancels it and resets it to null.
     */
    private var autoSleepReportJob: Job? = null
    /**
     * Shared by manual and automatic runs, which all start from lifecycleScope on the main thread,
     * so a plain Boolean is enough.
     */
    private var sleepReportInFlight = false

    /**
     * Registered as a property initializer so it exists before the activity starts, as the
     * Activity Result API requires. Only a grant covering every REQUIRED_PERMISSIONS entry
     * refreshes the state; a partial grant shows the denied text.
     */
    private val requestHealthPermissions: ActivityResultLauncher<Set<String>> =
        registerForActivityResult(PermissionController.createRequestPermissionResultContract()) { granted ->
            if (granted.containsAll(HealthConnectReporter.REQUIRED_PERMISSIONS)) {
                updateHealthStatus()
            } else {
                statusText.setText(R.string.status_health_permission_denied)
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        settings = ZalrebexSettings(this)
        healthConnectReporter = HealthConnectReporter(this)
        sleepReportService = SleepReportService(healthConnectReporter)
        setContentView(R.layout.activity_main)

        bindViews()
        wireActions()
        updateHealthStatus()
    }

    override fun onResume() {
        super.onResume()
        // Permissions or settings may have changed in other screens, and this also restarts the
        // loop that onPause stopped.
        updateHealthStatus()
    }

    override fun onPause() {
        // Do not keep reading Health Connect while the task is in the background.
        stopAutoSleepReporting()
        super.onPause()
    }

    private fun bindViews() {
        statusText = findViewById(R.id.statusText)
        settingsButton = findViewById(R.id.openSettingsButton)
        connectHealthButton = findViewById(R.id.connectHealthButton)
        reportSleepButton = findViewById(R.id.reportSleepButton)
    }

    private fun wireActions() {
        settingsButton.setOnClickListener {
            startActivity(Intent(this, SettingsActivity::class.java))
        }
        findViewById<Button>(R.id.refreshStatusButton).setOnClickListener {
            updateHealthStatus()
        }
        connectHealthButton.setOnClickListener {
            // The requested set may include BACKGROUND_READ_PERMISSION; updateHealthStatus checks
            // this same set to decide whether background reads are supported.
            requestHealthPermissions.launch(healthConnectReporter.permissionsToRequest())
        }
        reportSleepButton.setOnClickListener {
            lifecycleScope.launch {
                reportRecentSleep(SleepReportTrigger.Manual)
            }
        }
    }

    private fun updateHealthStatus() {
        lifecycleScope.launch {
            when (healthConnectReporter.sdkStatus()) {
                HealthConnectClient.SDK_UNAVAILABLE_PROVIDER_UPDATE_REQUIRED -> {
                    statusText.setText(R.string.status_health_update_required)
                    connectHealthButton.visibility = View.GONE
                    reportSleepButton.isEnabled = false
                    stopAutoSleepReporting()
                    SleepReportWorker.cancel(this@MainActivity)
                }
                HealthConnectClient.SDK_AVAILABLE -> {
                    val hasPermission = healthConnectReporter.hasSleepPermission()
                    val hasBackgroundRead = healthConnectReporter.hasBackgroundReadPermission()
                    // Support is inferred from the request set instead of a separate query, so it
                    // stays consistent with what the connect button would ask for.
                    val supportsBackgroundRead = healthConnectReporter
                        .permissionsToRequest()
                        .contains(HealthConnectReporter.BACKGROUND_READ_PERMISSION)
                    val hasSettings = settings.load().hasReportingTarget()
                    statusText.setText(
                        when {
                            !hasPermission -> R.string.status_health_permission_missing
                            !hasSettings -> R.string.status_reporting_target_required
                            hasBackgroundRead -> R.string.status_auto_reporting_background_active
                            else -> R.string.status_auto_reporting_foreground_active
                        }
                    )
                    // For example, sleep granted, background read supported but not granted: the
                    // button stays visible. If background read is unsupported, it is hidden once
                    // sleep access is granted.
                    connectHealthButton.visibility =
                        if (!hasPermission || (supportsBackgroundRead && !hasBackgroundRead)) {
                            View.VISIBLE
                        } else {
                            View.GONE
                        }
                    reportSleepButton.isEnabled = hasPermission
                    // The foreground loop starts whenever reporting is possible, even with
                    // background read granted, so the loop and the worker can both report while
                    // the screen is visible.
                    if (hasPermission && hasSettings) {
                        startAutoSleepReporting()
                        if (hasBackgroundRead) {
                            SleepReportWorker.enqueue(this@MainActivity)
                        } else {
                            SleepReportWorker.cancel(this@MainActivity)
                        }
                    } else {
                        stopAutoSleepReporting()
                        SleepReportWorker.cancel(this@MainActivity)
                    }
                }
                else -> {
                    statusText.setText(R.string.status_health_unavailable)
                    connectHealthButton.visibility = View.GONE
                    reportSleepButton.isEnabled = false
                    stopAutoSleepReporting()
                    SleepReportWorker.cancel(this@MainActivity)
                }
            }
        }
    }

    private fun startAutoSleepReporting() {
        // Makes repeated updateHealthStatus calls on each resume or refresh harmless instead of
        // stacking loops.
        if (autoSleepReportJob?.isActive == true) return

        autoSleepReportJob = lifecycleScope.launch {
            // The first report runs immediately, then one every AUTO_SLEEP_REPORT_INTERVAL.
            // Cancelling the job ends the loop during delay.
            while (isActive) {
                reportRecentSleep(SleepReportTrigger.Auto)
                delay(AUTO_SLEEP_REPORT_INTERVAL)
            }
        }
    }

    private fun stopAutoSleepReporting() {
        autoSleepReportJob?.cancel()
        autoSleepReportJob = null
    }

    private suspend fun reportRecentSleep(trigger: SleepReportTrigger) {
        // The button is disabled during a run, so this mainly stops an automatic tick from
        // starting on top of a run already in progress.
        if (sleepReportInFlight) return
        // Loaded on every call, so target edits made in SettingsActivity apply to the next run
        // without restarting the loop.
        val snapshot = settings.load()
        if (!snapshot.hasReportingTarget()) {
            // Automatic runs return silently so the status chosen by updateHealthStatus is not
            // overwritten every interval.
            if (trigger == SleepReportTrigger.Manual) {
                statusText.setText(R.string.status_reporting_target_required)
            }
            return
        }

        sleepReportInFlight = true
        reportSleepButton.isEnabled = false
        statusText.setText(R.string.status_reporting)
        try {
            val result = sleepReportService.reportRecentSleep(snapshot)
            // For example, zero sessions shows the no-records text; three sessions sent to two
            // targets shows the formatted message with 3 and 2.
            if (result.sessionsReported == 0) {
                statusText.setText(R.string.status_no_sleep_records)
            } else {
                statusText.text = getString(
                    R.string.status_reported_sleep,
                    result.sessionsReported,
                    result.targetsReported,
                )
            }
        } catch (e: Exception) {
            // The exception is caught here, so an automatic loop keeps running and retries after
            // the next interval.
            statusText.text = e.message ?: e.javaClass.simpleName
        } finally {
            // Cleared in finally so a failed report never leaves later runs blocked.
            sleepReportInFlight = false
            reportSleepButton.isEnabled = true
        }
    }

    companion object {
        /**
         * Spacing between automatic runs; it only applies while the activity is visible.
         */
        private val AUTO_SLEEP_REPORT_INTERVAL = 5.minutes
    }

    /**
     * Only Manual shows the missing-target message; Auto skips quietly.
     */
    private enum class SleepReportTrigger {
        Auto,
        Manual,
    }
}
