/*
 * Builds its whole screen in code from a single padded text view, without a layout resource.
 */
package xyz.zalrebex.app

import android.os.Bundle
import android.widget.TextView
import androidx.activity.ComponentActivity

/**
 * Shows the health permissions title and body text in a padded text view.
 */
class HealthPermissionsRationaleActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Converts 24 dp to pixels, so at density 2.0 the padding is 48 px, truncated by toInt.
        val padding = (24 * resources.displayMetrics.density).toInt()
        val textView = TextView(this)
        textView.setPadding(padding, padding, padding, padding)
        textView.text =
            buildString {
                append(getString(R.string.health_permissions_title))
                append("\n\n")
                append(getString(R.string.health_permissions_body))
            }
        textView.textSize = 18f
        setContentView(textView)
    }
}
