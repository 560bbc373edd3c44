/*
 * Shows the interstitial the moment it finishes loading. A failed load is only logged under the
 * activity's tag, and nothing tries again.
 */
package app.battery.status.listener

import android.util.Log
import com.draletro.batterystatus.activity.DashBoardActivity
import com.facebook.ads.InterstitialAd
import com.facebook.ads.InterstitialAdListener

/**
 * Listener of the dashboard's interstitial: shows it once loaded, logs a failed load.
 */
class InterstitialListener(private val activity: DashBoardActivity) : InterstitialAdListener {

    override fun onAdLoaded(ad: InterstitialAd) {
        ad.show()
    }

    override fun onError(ad: InterstitialAd, error: String) {
        Log.e(activity.tag, "Interstitial ad failed to load: $error")
    }
}
