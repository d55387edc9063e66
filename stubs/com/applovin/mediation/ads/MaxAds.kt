// Stand-in for the AppLovin MAX ad classes that the project loads; see AppLovinSdk.kt. A load reports
// back through the listener: loaded once the SDK is initialised, failed before.
package com.applovin.mediation.ads

import android.content.Context
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxError
import com.applovin.sdk.AppLovinSdk

open class MaxAdLoader(private val adUnitId: String, private val format: MaxAdFormat, private val context: Context) {
    private var listener: MaxAdListener? = null

    fun setListener(listener: MaxAdListener) {
        this.listener = listener
    }

    fun loadAd() {
        if (AppLovinSdk.getInstance(context).isInitialized) {
            listener?.onAdLoaded(MaxAd(adUnitId, format))
        } else {
            listener?.onAdLoadFailed(adUnitId, MaxError(-1, "SDK not initialized"))
        }
    }
}

class MaxAdView(adUnitId: String, adFormat: MaxAdFormat, context: Context) : MaxAdLoader(adUnitId, adFormat, context)

class MaxInterstitialAd(adUnitId: String, context: Context) :
    MaxAdLoader(adUnitId, MaxAdFormat.INTERSTITIAL, context)

class MaxRewardedAd private constructor(adUnitId: String, context: Context) :
    MaxAdLoader(adUnitId, MaxAdFormat.REWARDED, context) {
    companion object {
        @JvmStatic
        fun getInstance(adUnitId: String, context: Context) = MaxRewardedAd(adUnitId, context)
    }
}
