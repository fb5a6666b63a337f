/*
 * A single test of reportingTargets: prod comes before dev, dev appears only in dev mode, blank or
 * empty keys drop their target, and nothing remains when neither key is usable.
 */
package xyz.zalrebex.app

import org.junit.Assert.assertEquals
import org.junit.Test

class ZalrebexSettingsSnapshotTest {
    private fun snapshot(prodKey: String, devMode: Boolean, devKey: String) =
        ZalrebexSettingsSnapshot("https://prod", prodKey, devMode, "https://dev", devKey, SleepDataSourceSetting.Infer)

    @Test
    fun reportingTargetsDropBlankKeysAndTakeDevOnlyInDevModeAfterProd() {
        assertEquals(
            listOf(ZalrebexApiEnvironment.Prod, ZalrebexApiEnvironment.Dev),
            snapshot("p", true, "d").reportingTargets().map { it.environment },
        )
        assertEquals(listOf("https://prod"), snapshot("p", false, "d").reportingTargets().map { it.apiBaseUrl })
        // A prod key of one space counts as blank, leaving only the dev target.
        assertEquals(listOf("d"), snapshot(" ", true, "d").reportingTargets().map { it.apiKey })
        assertEquals(emptyList<ZalrebexApiTarget>(), snapshot("", true, " ").reportingTargets())
    }
}
