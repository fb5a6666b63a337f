/*
 * Maps each sleep source choice to its stored settings string and its payload value, and Infer has
 * no payload value.
 */
package xyz.zalrebex.app

enum class SleepDataSourceSetting(
    val storedValue: String,
    val payloadValue: String?,
) {
    Infer(storedValue = "infer", payloadValue = null),
    GoogleHealth(storedValue = "google_health", payloadValue = "google_health"),
    Withings(storedValue = "withings", payloadValue = "withings"),
    ;

    companion object {
        fun fromStoredValue(value: String?): SleepDataSourceSetting {
            // Unknown or null stored values become Infer.
            return entries.firstOrNull { it.storedValue == value } ?: Infer
        }
    }
}
