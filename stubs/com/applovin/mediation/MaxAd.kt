// Stand-in for the AppLovin MAX mediation types that the project uses; see AppLovinSdk.kt.
package com.applovin.mediation

enum class MaxAdFormat {
    BANNER,
    LEADER,
    INTERSTITIAL,
    REWARDED,
}

class MaxAd(val adUnitId: String, val format: MaxAdFormat)

class MaxError(val code: Int, val message: String)

interface MaxAdListener {
    fun onAdLoaded(ad: MaxAd)

    fun onAdLoadFailed(adUnitId: String, error: MaxError)
}
