package xyz.zalrebex.app

import android.app.Application
import androidx.work.Configuration

/**
 * Lets WorkManager start on its first use, for [SleepReportWorker], without androidx.startup.
 */
class ZalrebexApplication : Application(), Configuration.Provider {
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()
}
