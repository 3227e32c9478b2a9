/*
 * Shows the about screen, made of a bundled HTML page in a web view and a version line, and
 * returns to the main screen through the action bar's up button.
 */
package ch.obralix.welizahl

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import ch.obralix.welizahl.databinding.ActivityAboutBinding

class AboutActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = ActivityAboutBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // The best-score count arrives as an extra from MainActivity's menu. It is 0 when the
        // screen is opened without that extra.
        val maxScoreReached = intent.getIntExtra(MAX_SCORE_REACHED_PREF_KEY, 0)
        val appName = getString(R.string.app_name)
        val screenHeightDp = resources.configuration.screenHeightDp
        val screenWidthDp = resources.configuration.screenWidthDp
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // A screen wider than it is tall has room for the longer title.
        supportActionBar?.title =
            if (screenHeightDp < screenWidthDp) "About $appName" else appName
        binding.webView.loadUrl("file:///android_res/raw/about.html")
        // The format string receives nine values: the app name, three fixed values, the score, the
        // screen height and width in dp, and the SDK level and release.
        binding.version.text =
            String.format(
                getString(R.string.version_format), appName, "1.5",
                293, "P", maxScoreReached,
                screenHeightDp, screenWidthDp, Build.VERSION.SDK_INT, Build.VERSION.RELEASE)
    }

    override fun onOptionsItemSelected(item: MenuItem) =
        if (item.itemId == android.R.id.home) {
            navigateUpTo(Intent(this, MainActivity::class.java))
            true
        }
        else {
            super.onOptionsItemSelected(item)
        }
}
