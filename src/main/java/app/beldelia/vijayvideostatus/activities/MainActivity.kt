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
 * The launcher: opens on the random list, and a button for each list switches to it.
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
            findViewById<Button>(button).setOnClickListener { show(fragment()) }
        }

        if (savedInstanceState == null) show(RandomStatusFragment())
    }

    private fun show(fragment: Fragment) {
        supportFragmentManager.beginTransaction().replace(R.id.container, fragment).commit()
    }
}
