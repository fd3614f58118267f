package app.beldelia.vijayvideostatus.activities

import android.os.Bundle
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import app.beldelia.vijayvideostatus.R
import app.beldelia.vijayvideostatus.fragments.CelebFragment
import app.beldelia.vijayvideostatus.fragments.PopularFragment
import app.beldelia.vijayvideostatus.fragments.RandomStatusFragment
import app.beldelia.vijayvideostatus.fragments.RecentFragment

/**
 * The launcher: opens on the random list, and a button for each list switches to it. Each list's
 * fragment is added once and then only hidden and shown, so a load still under way never returns to
 * a detached fragment, and each list keeps its place.
 */
class MainActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        mapOf(
            R.id.randomButton to ::RandomStatusFragment,
            R.id.popularButton to ::PopularFragment,
            R.id.recentButton to ::RecentFragment,
            R.id.vijayButton to ::CelebFragment
        ).forEach { (button, fragment) ->
            findViewById<Button>(button).setOnClickListener { show(button, fragment) }
        }

        if (savedInstanceState == null) show(R.id.randomButton, ::RandomStatusFragment)
    }

    private fun show(button: Int, create: () -> Fragment) {
        val transaction = supportFragmentManager.beginTransaction()
        supportFragmentManager.fragments.forEach { transaction.hide(it) }
        val fragment = supportFragmentManager.findFragmentByTag("$button")
            ?: create().also { transaction.add(R.id.container, it, "$button") }
        transaction.show(fragment).commit()
    }
}
