// Stand-in for the ad network, which can't be reached here: it loads and shows no ad.
package app.beldelia.vijayvideostatus.utils

import android.app.Activity

object Ads {
    fun loadInterstitial(activity: Activity) {}

    fun showInterstitial(activity: Activity) {}
}
