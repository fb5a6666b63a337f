/*
 * Holds reporting settings and derives API targets. Prod comes first when its key is non-blank.
 * Dev follows only when dev mode is on and its key is non-blank.
 */
package xyz.zalrebex.app

data class ZalrebexSettingsSnapshot(
    val prodApiBaseUrl: String,
    val prodApiKey: String,
    val devModeEnabled: Boolean,
    val devApiBaseUrl: String,
    val devApiKey: String,
    val sleepDataSource: SleepDataSourceSetting,
) {
    fun reportingTargets(): List<ZalrebexApiTarget> {
        return buildList {
            if (prodApiKey.isNotBlank()) {
                add(ZalrebexApiTarget(ZalrebexApiEnvironment.Prod, prodApiBaseUrl, prodApiKey))
            }
            if (devModeEnabled && devApiKey.isNotBlank()) {
                add(ZalrebexApiTarget(ZalrebexApiEnvironment.Dev, devApiBaseUrl, devApiKey))
            }
        }
    }

    /**
     * For example, a blank prod key with dev mode off gives false.
     */
    fun hasReportingTarget(): Boolean = reportingTargets().isNotEmpty()
}
