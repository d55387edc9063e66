// Stand-in for the AppLovin MAX SDK, an ad service that cannot be had here. It computes what it can
// from its input (tablet check and country code from the context's configuration) and records what
// it is told, so that a run can read it.
package com.applovin.sdk

import android.content.Context
import java.util.WeakHashMap

class AppLovinSdk private constructor(private val context: Context) {
    val settings = AppLovinSdkSettings()
    var initializationConfiguration: AppLovinSdkInitializationConfiguration? = null
        private set
    var isMediationDebuggerShown = false
        private set

    val isInitialized get() = initializationConfiguration != null

    /**
     * Here initialisation completes at once and calls the listener before returning, with the
     * country taken from the first locale of the context. The real SDK finishes asynchronously
     * after contacting its servers.
     */
    fun initialize(configuration: AppLovinSdkInitializationConfiguration, listener: SdkInitializationListener) {
        initializationConfiguration = configuration
        listener.onSdkInitialized(AppLovinSdkConfiguration(context.resources.configuration.locales[0].country))
    }

    fun showMediationDebugger() {
        isMediationDebuggerShown = true
    }

    fun interface SdkInitializationListener {
        fun onSdkInitialized(configuration: AppLovinSdkConfiguration)
    }

    companion object {
        const val VERSION = "stand-in"
        private val instances = WeakHashMap<Context, AppLovinSdk>()

        @JvmStatic
        fun getInstance(context: Context): AppLovinSdk =
            instances.getOrPut(context.applicationContext) { AppLovinSdk(context.applicationContext) }
    }
}

class AppLovinSdkSettings {
    val extraParameters = HashMap<String, String?>()
    var userIdentifier: String? = null
    var isCreativeDebuggerEnabled = false
    var isVerboseLogging = false
        private set

    fun setExtraParameter(key: String, value: String?) {
        extraParameters[key] = value
    }

    fun setVerboseLogging(enabled: Boolean) {
        isVerboseLogging = enabled
    }
}

class AppLovinSdkConfiguration(val countryCode: String)

class AppLovinSdkInitializationConfiguration private constructor(
    val sdkKey: String?,
    val mediationProvider: String?,
    val adUnitIds: List<String>,
) {
    class Builder(private val sdkKey: String?) {
        private var mediationProvider: String? = null
        private var adUnitIds: List<String> = emptyList()

        fun setMediationProvider(provider: String) = apply { mediationProvider = provider }

        fun setAdUnitIds(ids: List<String>) = apply { adUnitIds = ids }

        fun build() = AppLovinSdkInitializationConfiguration(sdkKey, mediationProvider, adUnitIds)
    }

    companion object {
        @JvmStatic
        fun builder(sdkKey: String?, context: Context) = Builder(sdkKey)
    }
}

object AppLovinSdkUtils {
    @JvmStatic
    fun isTablet(context: Context) = context.resources.configuration.smallestScreenWidthDp >= 600
}
