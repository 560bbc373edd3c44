// Stand-in for the ad service's SDK (com.facebook.ads), which no registry here serves. It shows
// no ads: a banner stays an empty view, and an interstitial load answers its listener with a
// no-fill error.
package com.facebook.ads

import android.content.Context
import android.view.View

enum class AdSize { BANNER_HEIGHT_50 }

class AdView(context: Context, placementId: String, adSize: AdSize) : View(context) {
    fun loadAd() {}
    fun destroy() {}
}

interface InterstitialAdListener {
    fun onAdLoaded(ad: InterstitialAd)
    fun onError(ad: InterstitialAd, error: String)
}

class InterstitialAd(context: Context, placementId: String) {
    class LoadAdConfig {
        var listener: InterstitialAdListener? = null
        fun withAdListener(listener: InterstitialAdListener) = apply { this.listener = listener }
        fun build() = this
    }

    fun buildLoadAdConfig() = LoadAdConfig()

    fun loadAd(config: LoadAdConfig) {
        // Calls onError at once with a String, whereas the real SDK reports asynchronously with an
        // AdError.
        config.listener?.onError(this, "No fill")
    }

    fun show() {}
}
