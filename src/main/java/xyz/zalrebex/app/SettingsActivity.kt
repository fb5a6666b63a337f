/*
 * Edits the stored API and sleep source settings: onCreate loads a snapshot from ZalrebexSettings
 * into the views, and the save and done buttons write every field back through save. The dev mode
 * switch only shows or hides the group with the dev URL and key, and dev values are still saved
 * while that group is hidden. Spinner positions map to SleepDataSourceSetting by ordinal, so the
 * options array must list its items in enum order.
 */
package xyz.zalrebex.app

import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import androidx.activity.ComponentActivity

class SettingsActivity : ComponentActivity() {
    private lateinit var settings: ZalrebexSettings
    private lateinit var prodApiBaseUrlInput: EditText
    private lateinit var prodApiKeyInput: EditText
    private lateinit var devModeSwitch: Switch
    private lateinit var devSettingsGroup: LinearLayout
    private lateinit var devApiBaseUrlInput: EditText
    private lateinit var devApiKeyInput: EditText
    private lateinit var sleepDataSourceSpinner: Spinner
    private lateinit var settingsStatusText: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        settings = ZalrebexSettings(this)
        setContentView(R.layout.activity_settings)
        // Runs after setContentView so findViewById can find the layout's views, and loadSettings
        // and wireActions then use the fields it sets.
        bindViews()
        loadSettings()
        // Listeners are attached after loading, so setting the switch in loadSettings does not
        // fire the change listener, and loadSettings calls updateDevSettingsVisibility itself
        // instead.
        wireActions()
    }

    private fun bindViews() {
        prodApiBaseUrlInput = findViewById(R.id.prodApiBaseUrlInput)
        prodApiKeyInput = findViewById(R.id.prodApiKeyInput)
        devModeSwitch = findViewById(R.id.devModeSwitch)
        devSettingsGroup = findViewById(R.id.devSettingsGroup)
        devApiBaseUrlInput = findViewById(R.id.devApiBaseUrlInput)
        devApiKeyInput = findViewById(R.id.devApiKeyInput)
        sleepDataSourceSpinner = findViewById(R.id.sleepDataSourceSpinner)
        settingsStatusText = findViewById(R.id.settingsStatusText)

        val adapter = ArrayAdapter.createFromResource(
            this,
            R.array.sleep_data_source_options,
            android.R.layout.simple_spinner_item,
        )
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        sleepDataSourceSpinner.adapter = adapter
    }

    private fun loadSettings() {
        val snapshot = settings.load()
        prodApiBaseUrlInput.setText(snapshot.prodApiBaseUrl)
        prodApiKeyInput.setText(snapshot.prodApiKey)
        devModeSwitch.isChecked = snapshot.devModeEnabled
        devApiBaseUrlInput.setText(snapshot.devApiBaseUrl)
        devApiKeyInput.setText(snapshot.devApiKey)
        // Selects by enum ordinal, so Withings, with ordinal 2, selects the third item of the
        // options array.
        sleepDataSourceSpinner.setSelection(snapshot.sleepDataSource.ordinal)
        updateDevSettingsVisibility()
    }

    private fun wireActions() {
        devModeSwitch.setOnCheckedChangeListener { _, _ -> updateDevSettingsVisibility() }
        findViewById<Button>(R.id.saveSettingsButton).setOnClickListener {
            saveSettings()
            // The status text is only updated here, and Done saves and closes without showing it.
            settingsStatusText.setText(R.string.status_settings_saved)
        }
        findViewById<Button>(R.id.doneSettingsButton).setOnClickListener {
            saveSettings()
            finish()
        }
    }

    /**
     * Returns the snapshot from settings.save, which both callers ignore.
     */
    private fun saveSettings(): ZalrebexSettingsSnapshot {
        return settings.save(
            prodApiBaseUrl = prodApiBaseUrlInput.text.toString(),
            prodApiKey = prodApiKeyInput.text.toString(),
            devModeEnabled = devModeSwitch.isChecked,
            devApiBaseUrl = devApiBaseUrlInput.text.toString(),
            devApiKey = devApiKeyInput.text.toString(),
            sleepDataSource = selectedSleepDataSource(),
        )
    }

    private fun selectedSleepDataSource(): SleepDataSourceSetting {
        val values = SleepDataSourceSetting.entries
        val position = sleepDataSourceSpinner.selectedItemPosition
        // Falls back to Infer when nothing is selected (position -1) or the array has more items
        // than the enum has entries.
        return if (position in values.indices) values[position] else SleepDataSourceSetting.Infer
    }

    private fun updateDevSettingsVisibility() {
        // GONE also removes the group's space from the layout.
        devSettingsGroup.visibility = if (devModeSwitch.isChecked) View.VISIBLE else View.GONE
    }
}
