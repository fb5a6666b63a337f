/*
 * Opens SettingsActivity under Robolectric against the application's ZalrebexSettings. The tests
 * check that stored values fill the fields, that the dev group shows only with dev mode on, and
 * that Save and Done store trimmed values with defaults. They also check that Health Connect's
 * rationale intents open HealthPermissionsRationaleActivity. Values saved through the settings
 * field are the ones a later open() shows, and load() returns what the activity stored.
 */
package xyz.zalrebex.app

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    /**
     * Built on the same Application the activities use, so this object and the screens share one
     * store.
     */
    private val settings = ZalrebexSettings(RuntimeEnvironment.getApplication())

    /**
     * Each call builds and sets up a new activity, so a second open() reads the stored settings
     * again.
     */
    private fun open() = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
    private fun SettingsActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun SettingsActivity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    @Test
    fun showsStoredValuesAndDevFieldsOnlyInDevMode() {
        // The arguments are the prod URL, prod key, dev mode, dev URL, dev key and data source.
        // Dev mode is off, so the dev fields start hidden.
        settings.save("https://prod.test", "prod-key", false, "https://dev.test", "dev-key", SleepDataSourceSetting.GoogleHealth)
        val activity = open()

        assertEquals(listOf("https://prod.test", "prod-key", "https://dev.test", "dev-key"),
            listOf(R.id.prodApiBaseUrlInput, R.id.prodApiKeyInput, R.id.devApiBaseUrlInput, R.id.devApiKeyInput).map { activity.text(it) })
        // selectedItem is the spinner's label text, not the enum constant.
        assertEquals("Google Health", activity.findViewById<Spinner>(R.id.sleepDataSourceSpinner).selectedItem)
        val devGroup = activity.findViewById<View>(R.id.devSettingsGroup)
        assertEquals(View.GONE, devGroup.visibility)
        // Flipping the switch shows the dev group at once, with no save in between.
        activity.findViewById<Switch>(R.id.devModeSwitch).performClick()
        assertEquals(View.VISIBLE, devGroup.visibility)
    }

    @Test
    fun saveStoresTrimmedValuesWithDefaultsForBlankBaseUrls() {
        val activity = open()
        // A blank prod base URL should be saved as DEFAULT_PROD_API_BASE_URL.
        activity.type(R.id.prodApiBaseUrlInput, "  ")
        activity.type(R.id.prodApiKeyInput, "  prod-key ")
        activity.findViewById<Switch>(R.id.devModeSwitch).performClick()
        activity.type(R.id.devApiBaseUrlInput, " http://127.0.0.1:8080/ ")
        activity.findViewById<Button>(R.id.saveSettingsButton).performClick()

        assertEquals(activity.getString(R.string.status_settings_saved), activity.text(R.id.settingsStatusText))
        assertEquals(
            ZalrebexSettingsSnapshot(ZalrebexSettings.DEFAULT_PROD_API_BASE_URL, "prod-key", true, "http://127.0.0.1:8080", "", SleepDataSourceSetting.Infer),
            settings.load(),
        )
    }

    @Test
    fun doneStoresAndClosesAndTheSourceComesBack() {
        val activity = open()
        // Spinner position 2 is expected to map to SleepDataSourceSetting.Withings.
        activity.findViewById<Spinner>(R.id.sleepDataSourceSpinner).setSelection(2)
        activity.findViewById<Button>(R.id.doneSettingsButton).performClick()

        // Done both stores the values and finishes the screen.
        assertTrue(activity.isFinishing)
        assertEquals(SleepDataSourceSetting.Withings, settings.load().sleepDataSource)
        // A fresh screen shows position 2 again, so the choice survives the save and load round
        // trip.
        assertEquals(2, open().findViewById<Spinner>(R.id.sleepDataSourceSpinner).selectedItemPosition)
    }

    @Test
    fun rationaleScreenOpensFromHealthConnectsIntentsWithTitleAndBody() {
        val app = RuntimeEnvironment.getApplication()
        // targetActivity is set only when the intent resolves to an activity-alias. The check
        // therefore expects this intent to reach the rationale screen through an alias, and !!
        // fails the test if nothing resolves.
        val usage = Intent("android.intent.action.VIEW_PERMISSION_USAGE").addCategory("android.intent.category.HEALTH_PERMISSIONS").setPackage(app.packageName)
        assertEquals(HealthPermissionsRationaleActivity::class.java.name, app.packageManager.resolveActivity(usage, 0)!!.activityInfo.targetActivity)

        // The rationale action opens the activity directly.
        val intent = Intent("androidx.health.ACTION_SHOW_PERMISSIONS_RATIONALE").setPackage(app.packageName)
        val activity = Robolectric.buildActivity(HealthPermissionsRationaleActivity::class.java, intent).setup().get()
        // The screen's only content is one TextView holding the title, a blank line and the body.
        val text = (activity.findViewById<View>(android.R.id.content) as android.view.ViewGroup).getChildAt(0) as TextView
        assertEquals(app.getString(R.string.health_permissions_title) + "\n\n" + app.getString(R.string.health_permissions_body), text.text.toString())
    }
}
