/*
 * Persists API settings for a prod and a dev environment, plus the sleep data source, in private
 * SharedPreferences. load reads each key with a default and returns a normalized snapshot. save
 * normalizes its inputs the same way, writes them in one edit and returns what it stored, so
 * callers need not reload.
 */
package xyz.zalrebex.app

import android.content.Context

class ZalrebexSettings(context: Context) {
  private val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

  /**
   * Stored values are normalized again on read: a blank base URL becomes the default, and a
   * missing key yields an empty string.
   */
  fun load(): ZalrebexSettingsSnapshot = ZalrebexSettingsSnapshot(
    prodApiBaseUrl = prefs
      .getString(KEY_PROD_API_BASE_URL, DEFAULT_PROD_API_BASE_URL)
      .orEmpty()
      .sanitizeApiBaseUrl(DEFAULT_PROD_API_BASE_URL),
    prodApiKey = prefs.getString(KEY_PROD_API_KEY, "").orEmpty().trim(),
    devModeEnabled = prefs.getBoolean(KEY_DEV_MODE_ENABLED, false),
    devApiBaseUrl = prefs
      .getString(KEY_DEV_API_BASE_URL, DEFAULT_DEV_API_BASE_URL)
      .orEmpty()
      .sanitizeApiBaseUrl(DEFAULT_DEV_API_BASE_URL),
    devApiKey = prefs.getString(KEY_DEV_API_KEY, "").orEmpty().trim(),
    sleepDataSource = SleepDataSourceSetting.fromStoredValue(prefs.getString(KEY_SLEEP_DATA_SOURCE, null)),
  )

  fun save(
    prodApiBaseUrl: String,
    prodApiKey: String,
    devModeEnabled: Boolean,
    devApiBaseUrl: String,
    devApiKey: String,
    sleepDataSource: SleepDataSourceSetting,
  ): ZalrebexSettingsSnapshot {
    val settings = ZalrebexSettingsSnapshot(
      prodApiBaseUrl = prodApiBaseUrl.sanitizeApiBaseUrl(DEFAULT_PROD_API_BASE_URL),
      prodApiKey = prodApiKey.trim(),
      devModeEnabled = devModeEnabled,
      devApiBaseUrl = devApiBaseUrl.sanitizeApiBaseUrl(DEFAULT_DEV_API_BASE_URL),
      devApiKey = devApiKey.trim(),
      sleepDataSource = sleepDataSource,
    )

    // apply() updates the in-memory preferences at once and writes to disk in the background, so a
    // load right after save sees the new values.
    prefs.edit()
      .putString(KEY_PROD_API_BASE_URL, settings.prodApiBaseUrl)
      .putString(KEY_PROD_API_KEY, settings.prodApiKey)
      .putBoolean(KEY_DEV_MODE_ENABLED, settings.devModeEnabled)
      .putString(KEY_DEV_API_BASE_URL, settings.devApiBaseUrl)
      .putString(KEY_DEV_API_KEY, settings.devApiKey)
      .putString(KEY_SLEEP_DATA_SOURCE, settings.sleepDataSource.storedValue)
      .apply()

    return settings
  }

  /**
   * Example: " host/api// " becomes "host/api"; "/" trims to empty and is replaced by
   * defaultValue.
   */
  private fun String.sanitizeApiBaseUrl(defaultValue: String): String =
    trim().trimEnd('/').ifBlank { defaultValue }

  companion object {
    const val DEFAULT_PROD_API_BASE_URL = "https://api.sleepsync.example"
    const val DEFAULT_DEV_API_BASE_URL = "https://api.staging.sleepsync.example"

    /**
     * These key strings are the persisted names; changing one leaves values already saved under
     * the old name unread.
     */
    private const val PREFS_NAME = "zalrebex_android_settings"
    private const val KEY_PROD_API_BASE_URL = "api_base_url"
    private const val KEY_PROD_API_KEY = "bearer_token"
    private const val KEY_DEV_MODE_ENABLED = "dev_mode_enabled"
    private const val KEY_DEV_API_BASE_URL = "dev_api_base_url"
    private const val KEY_DEV_API_KEY = "dev_api_key"
    private const val KEY_SLEEP_DATA_SOURCE = "sleep_data_source"
  }
}
