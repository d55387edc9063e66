/*
 * Connects AppLovin MAX mediation to the app's banner, interstitial and rewarded stores, with
 * remote config deciding which ad units, cache exclusions and adapters apply. runInitialization is
 * the single entry point and does its work in a fixed order. It first resolves ad unit ids into
 * the public id fields. It then builds the init configuration and SDK settings, suspends until the
 * SDK reports initialization, and optionally registers Amazon APS. Next it subscribes to each
 * store's request flow, so every request triggers a load whose result goes back to that store.
 * Only after all of that does it publish the SDK into sdkState, which showDebugger waits on.
 */
package pellevan.saykit.billing

import com.amazon.device.ads.AdRegistration
import com.amazon.device.ads.DTBAdNetwork
import com.amazon.device.ads.MRAIDPolicy
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.ads.MaxAdView
import com.applovin.mediation.ads.MaxInterstitialAd
import com.applovin.mediation.ads.MaxRewardedAd
import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinSdkConfiguration
import com.applovin.sdk.AppLovinSdkInitializationConfiguration
import com.applovin.sdk.AppLovinSdkUtils
import com.google.gson.reflect.TypeToken

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filterNot
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.suspendCancellableCoroutine

import pellevan.shared.util.trimOrNullIfBlank

/**
 * Serves as its own AdMediatorDependencies by forwarding each dependency to the host.
 */
internal class MaxMediator(
    private val host: MaxMediatorHost,
) : AdMediator, AdMediatorDependencies {
    /**
     * Each getter reads the host on every access rather than keeping a copy taken at construction.
     */
    override val bannerStore get() = host.bannerStore
    override val interstitialStore get() = host.interstitialStore
    override val rewardedStore get() = host.rewardedStore
    override val context get() = host.context
    override val scope get() = host.scope
    override val eventLogger get() = host.eventLogger
    override val remoteConfig get() = host.remoteConfig
    override val userInfo get() = host.userInfo
    override val userTracker get() = host.userTracker
    override val serializers get() = host.serializers
    override val crashReporter get() = host.crashReporter
    override val bidManager get() = host.bidManager
    override val countryCode get() = host.countryCode

    /**
     * Stays null until runInitialization reaches its last step, and stays null for good if MAX is
     * disabled remotely.
     */
    private val sdkState = MutableStateFlow<AppLovinSdk?>(null)
    /**
     * Resolved on the first banner load and then kept for the life of this instance: a tablet
     * context gives LEADER, anything else gives BANNER.
     */
    private val adFormat: MaxAdFormat by lazy { resolveAdFormat() }

    /**
     * All id fields are written only by runInitialization and stay null when the config yields no
     * usable value.
     */
    var interstitialIds: List<String>? = null
        private set
    var interstitialPostId: String? = null
        private set
    var interstitialPreId: String? = null
        private set
    var interstitialLiteId: String? = null
        private set
    var rewardedIds: List<String>? = null
        private set
    var rewardedPostId: String? = null
        private set
    var rewardedPreId: String? = null
        private set
    var nativeIds: List<String>? = null
        private set
    var bannerIds: List<String>? = null
        private set
    /**
     * The four slot ids are assigned only when Amazon APS is enabled and its app id is non-blank.
     */
    var bannerSlotId: String? = null
        private set
    var leaderSlotId: String? = null
        private set
    var interstitialSlotId: String? = null
        private set
    var rewardedSlotId: String? = null
        private set

    /**
     * Both getters re-read remoteConfig.data on every access, so each use sees the current config
     * object.
     */
    private val adsSettings get() = remoteConfig.data.ads_settings
    private val runtimeSettings get() = remoteConfig.data.runtime

    private fun resolveAdFormat(): MaxAdFormat = when {
        AppLovinSdkUtils.isTablet(context) -> MaxAdFormat.LEADER
        else -> MaxAdFormat.BANNER
    }

    /**
     * Turns the callback-based initialize into a suspension by handing the continuation to
     * SdkInitCallback, then stores the reported country code trimmed, or null when it is blank.
     */
    private suspend fun initializeSdk(
        sdk: AppLovinSdk,
        config: AppLovinSdkInitializationConfiguration,
    ) {
        suspendCancellableCoroutine<AppLovinSdkConfiguration> {
            sdk.initialize(config, SdkInitCallback(it))
        }.also {
            countryCode.ref = it.countryCode.trimOrNullIfBlank()
        }
    }

    // Each loader waits until the SDK reports the load; a failed load leaves its store not ready.
    private suspend fun loadBanner(request: BannerRequest) {
        // Only the first banner id is used, and each request builds a new MaxAdView; with no
        // banner ids the method returns before the store is told anything.
        val adView = MaxAdView(bannerIds?.firstOrNull() ?: return, adFormat, context)
        bannerStore.onLoaded(
            awaitLoad {
                adView.setListener(it)
                adView.loadAd()
            }
        )
    }

    private suspend fun loadInterstitial(request: InterstitialRequest) {
        // The unit id comes from the request, not from interstitialIds.
        val ad = MaxInterstitialAd(request.interstitialId ?: return, context)
        interstitialStore.onLoaded(
            awaitLoad {
                ad.setListener(it)
                ad.loadAd()
            }
        )
    }

    private suspend fun loadRewarded(request: RewardedRequest) {
        // The rewarded ad is obtained through getInstance for the request's id, not through a
        // constructor.
        val ad = MaxRewardedAd.getInstance(request.rewardedId ?: return, context)
        rewardedStore.onLoaded(
            awaitLoad {
                ad.setListener(it)
                ad.loadAd()
            }
        )
    }

    /**
     * The crash keys are set before the enabled check, so they are recorded even when MAX is
     * switched off.
     */
    suspend fun runInitialization() {
        crashReporter.setCustomKey("mediation", "maxsdk")
        crashReporter.setCustomKey("maxsdk_version", AppLovinSdk.VERSION)

        // Returning here skips every later step, so no loads are wired and sdkState is never set.
        if (!adsSettings.maxsdk_enabled.orDefault) {
            eventLogger.trackEvent("sk_mediation_error")
            return
        }

        // A list of ids takes precedence over the single id
        val nativeId = adsSettings.maxsdk_native_id?.trimOrNullIfBlank()
        // Each entry goes through trimOrNullIfBlank, and mapNotNull drops the entries it maps to
        // null. ifEmpty turns a list with nothing left into null, so the single id is used
        // instead; for example, [" ", ""] becomes null and falls back to maxsdk_native_id.
        val nativeIdList = adsSettings.maxsdk_native_ids
            ?.mapNotNull { it.trimOrNullIfBlank() }
            ?.ifEmpty { null }
        val bannerId = adsSettings.maxsdk_banner_id?.trimOrNullIfBlank()
        val bannerIdList = adsSettings.maxsdk_banner_ids
            ?.mapNotNull { it.trimOrNullIfBlank() }
            ?.ifEmpty { null }

        // With list null and single id "x" the result is ["x"]; when both are null the field stays
        // null.
        nativeIds = nativeIdList ?: nativeId?.let { listOf(it) }
        bannerIds = bannerIdList ?: bannerId?.let { listOf(it) }

        val interstitialId = adsSettings.maxsdk_interstitial_id?.trimOrNullIfBlank()
        val interstitialIdList = adsSettings.maxsdk_interstitial_ids
            ?.mapNotNull { it.trimOrNullIfBlank() }
            ?.ifEmpty { null }
        // Both a null loader and a null maxsdk_ad_unit_id are dropped, because trimOrNullIfBlank
        // is called directly on the nullable id.
        val interstitialLoaderIds = adsSettings.interstitial_loaders
            ?.mapNotNull { it?.maxsdk_ad_unit_id.trimOrNullIfBlank() }
            ?.ifEmpty { null }

        // Loader ids are used only when no plain ids are configured
        interstitialIds = (interstitialIdList ?: interstitialId?.let { listOf(it) }) ?: interstitialLoaderIds

        // Post, pre and lite ids are kept out of interstitialIds, but they are added to the
        // selective-init and cache-exclusion lists below.
        interstitialPostId = adsSettings.maxsdk_interstitial_post_id?.trimOrNullIfBlank()
        interstitialPreId = adsSettings.maxsdk_interstitial_pre_id?.trimOrNullIfBlank()
        interstitialLiteId = adsSettings.interstitial_lite_id?.trimOrNullIfBlank()

        val rewardedId = adsSettings.maxsdk_rewarded_id?.trimOrNullIfBlank()
        val rewardedIdList = adsSettings.maxsdk_rewarded_ids
            ?.mapNotNull { it.trimOrNullIfBlank() }
            ?.ifEmpty { null }
        val rewardedLoaderIds = adsSettings.rewarded_loaders
            ?.mapNotNull { it?.maxsdk_ad_unit_id.trimOrNullIfBlank() }
            ?.ifEmpty { null }

        rewardedIds = (rewardedIdList ?: rewardedId?.let { listOf(it) }) ?: rewardedLoaderIds

        rewardedPostId = adsSettings.maxsdk_rewarded_post_id?.trimOrNullIfBlank()
        rewardedPreId = adsSettings.maxsdk_rewarded_pre_id?.trimOrNullIfBlank()

        // Ad units passed to the SDK for selective init, unless that is disabled remotely
        val selectiveInitAdUnitIds = if (remoteConfig.data.runtime.disable_selective_init.orDefault) {
            // A null value here makes the builder skip setAdUnitIds.
            null
        } else {
            // Collects every interstitial, rewarded, native and banner unit in that order, using a
            // plus that accepts nullable receivers.
            interstitialIds.plus(interstitialPostId)
                .plus(interstitialPreId)
                .plus(interstitialLiteId)
                .plus(
                    rewardedIds.plus(rewardedPostId)
                        .plus(rewardedPreId)
                )
                .plus(nativeIds)
                .plus(bannerIds)
        }

        // This remote list is appended to the cache exclusions whatever mode disable_max_cache
        // selects.
        val disableAdUnitCache = remoteConfig.data.runtime.disable_ad_unit_cache

        val interstitialAdUnitIds = interstitialIds
            .plus(interstitialPostId)
            .plus(interstitialPreId)
            .plus(interstitialLiteId)

        val rewardedAdUnitIds = rewardedIds
            .plus(rewardedPostId)
            .plus(rewardedPreId)

        // Mode 1 excludes the interstitial units, 2 the rewarded units, and 3 both; for example,
        // mode 3 with interstitial ["a"] and rewarded ["r"] gives ["a","r"]. Any other value
        // leaves only the remote list.
        val disableMaxCacheAdUnitIds = when (remoteConfig.data.runtime.disable_max_cache) {
            1 -> interstitialAdUnitIds
            2 -> rewardedAdUnitIds
            3 -> interstitialAdUnitIds.plus(rewardedAdUnitIds)
            else -> null
        }

        // toSet removes duplicates while keeping first-seen order; for example, ["a","b"] plus
        // ["b","c"] becomes "a,b,c".
        val disableAdUnitCacheString = disableMaxCacheAdUnitIds
            .plus(disableAdUnitCache)
            ?.toSet()
            ?.joinToString(",")

        // Logs the raw mode, the combined string that is passed to the SDK, and the remote list on
        // its own.
        eventLogger.trackEvent(
            "sk_disable_max_cache",
            value = remoteConfig.data.runtime.disable_max_cache,
            data = disableAdUnitCacheString,
            details = disableAdUnitCache?.joinToString(","),
        )

        // Maps network keys to the MAX adapter classes that get disabled
        val disableAdapterString = adsSettings.disabled_networks?.trimOrNullIfBlank()?.split(",")?.mapNotNull {
            // Keys are matched exactly as they come out of the split, and unknown keys become null
            // and are dropped; for example, "unity,vungle" yields those two adapter class names
            // joined by a comma.
            when(it) {
                "saypromo" -> "com.applovin.mediation.adapters.PelleVanMediationAdapter"
                "amazon" -> "com.applovin.mediation.adapters.AmazonAdMarketplaceMediationAdapter"
                "unity" -> "com.applovin.mediation.adapters.UnityAdsMediationAdapter"
                "bidmachine" -> "com.applovin.mediation.adapters.BidMachineMediationAdapter"
                "facebook" -> "com.applovin.mediation.adapters.FacebookMediationAdapter"
                "chartboost" -> "com.applovin.mediation.adapters.ChartboostMediationAdapter"
                "inmobi" -> "com.applovin.mediation.adapters.InMobiMediationAdapter"
                "moloco" -> "com.applovin.mediation.adapters.MolocoMediationAdapter"
                "admob" -> "com.applovin.mediation.adapters.GoogleMediationAdapter"
                "bytedance" -> "com.applovin.mediation.adapters.ByteDanceMediationAdapter"
                "mintegral" -> "com.applovin.mediation.adapters.MintegralMediationAdapter"
                "hyprmx" -> "com.applovin.mediation.adapters.HyprMXMediationAdapter"
                "vungle" -> "com.applovin.mediation.adapters.VungleMediationAdapter"
                "smaato" -> "com.applovin.mediation.adapters.SmaatoMediationAdapter"
                "line" -> "com.applovin.mediation.adapters.LineMediationAdapter"
                "bigoAds" -> "com.applovin.mediation.adapters.BigoAdsMediationAdapter"
                "ogury" -> "com.applovin.mediation.adapters.OguryPresageMediationAdapter"
                "admob_manager" -> "com.applovin.mediation.adapters.GoogleAdManagerMediationAdapter"
                "inneractive" -> "com.applovin.mediation.adapters.InneractiveMediationAdapter"
                "yso" -> "com.applovin.mediation.adapters.YsoNetworkMediationAdapter"
                "ironsource" -> "com.applovin.mediation.adapters.IronSourceMediationAdapter"
                else -> null
            }
        }?.joinToString(",")?.trimOrNullIfBlank()

        // Built from maxsdk_key with the mediation provider set to "max".
        val sdkInitConfig = AppLovinSdkInitializationConfiguration
            .builder(adsSettings.maxsdk_key, context)
            .setMediationProvider("max")
            .apply {
                if (selectiveInitAdUnitIds == null) return@apply
                setAdUnitIds(selectiveInitAdUnitIds)
            }.build()

        // The extra parameters and user identifier are set before initializeSdk, so they are in
        // place when initialization runs.
        val sdk = AppLovinSdk.getInstance(context)
        sdk.settings.setExtraParameter(
            "disable_b2b_ad_unit_ids",
            disableAdUnitCacheString
        )

        // The parameter key is not fixed; it is read from runtime config.
        sdk.settings.setExtraParameter(
            runtimeSettings.max_disable_adapter_key,
            disableAdapterString
        )

        // The SDK user identifier is taken from userInfo.metricaId.
        sdk.settings.userIdentifier = userInfo.metricaId
        initializeSdk(sdk, sdkInitConfig)

        // Debug tools are turned on only after initialization has completed.
        if (remoteConfig.data.runtime.debug_mediation.orDefault) {
            sdk.showMediationDebugger()
            sdk.settings.isCreativeDebuggerEnabled = true
            sdk.settings.setVerboseLogging(true)
        }

        // APS setup runs only when it is enabled and has a non-blank app id. Core mediation is set
        // on bidManager before registration.
        adsSettings.let { adsSettings ->
            if (adsSettings.amazon_aps_enabled.orDefault) {
                adsSettings.amazon_aps_app_id?.trimOrNullIfBlank()?.let { apsAppId ->
                    leaderSlotId = adsSettings.amazon_aps_banner_leader_slot_id?.trimOrNullIfBlank()
                    bannerSlotId = adsSettings.amazon_aps_banner_slot_id?.trimOrNullIfBlank()
                    interstitialSlotId = adsSettings.amazon_aps_inter_slot_id?.trimOrNullIfBlank()
                    rewardedSlotId = adsSettings.amazon_aps_rewarded_slot_id?.trimOrNullIfBlank()
                    bidManager.setCoreMediation(DTBAdNetwork.MAX)
                    AdRegistration.getInstance(apsAppId, bidManager.context)
                    AdRegistration.setMRAIDPolicy(MRAIDPolicy.CUSTOM)
                    AdRegistration.setMRAIDSupportedVersions(arrayOf("1.0", "2.0", "3.0"))
                }
            }
        }

        // Each request flow is collected in scope; because onEach suspends until the load returns,
        // requests within one flow are handled one at a time.
        bannerStore.createRequest()
            .onEach { loadBanner(it) }
            .launchIn(scope)

        // Requests with no unit id, or whose origin is the Cache origin, never start a load.
        interstitialStore.createRequest()
            .filterNot { it.interstitialId == null || it.origin is InterstitialOrigins.Cache }
            .onEach { loadInterstitial(it) }
            .launchIn(scope)

        rewardedStore.createRequest()
            .filterNot { it.rewardedId == null || it.origin is RewardedOrigins.Cache }
            .onEach { loadRewarded(it) }
            .launchIn(scope)

        // Publishing last means showDebugger cannot run before the SDK is initialized and the
        // loads are wired.
        sdkState.value = sdk
    }

    /**
     * Any Throwable from Gson is recorded and logged with the list's text, and the function then
     * returns null.
     */
    private fun serializeWaterfall(
        networks: ArrayList<WaterfallNetwork>
    ): String? {
        return try {
            serializers.gson.toJson(networks, object : TypeToken<List<WaterfallNetwork>>() {}.type)
        } catch (e: Throwable) {
            crashReporter.recordException(e)
            val attrs = "[AdMediation][serializeWaterfallNetworks] list=$networks"
            eventLogger.trackEvent("sk_exception", data = attrs, details = e.message)
            null
        }
    }

    /**
     * Does nothing when the attempt has no waterfall. Otherwise it converts each network to a
     * WaterfallNetwork with latency in whole milliseconds and sends one event. That event carries
     * the total latency as an Int, the network count, the serialized list, which may be null, and
     * the built attempt's text.
     */
    fun sendWaterfallEvent(attempt: AdAttempt, eventName: String) {
        val waterfall = attempt.waterfall ?: return
        val waterfallNetworks = waterfall.networks.map { network ->
            WaterfallNetwork(
                network.network_name,
                network.network_id,
                network.ad_unit_id,
                network.latency.inWholeMilliseconds,
                network.error,
                network.message
            )
        }
        eventLogger.trackEvent(
            eventName,
            value = waterfall.latency.inWholeMilliseconds.toInt(),
            count = waterfallNetworks.size,
            data = serializeWaterfall(ArrayList(waterfallNetworks)),
            details = attempt.build().toString(),
        )
    }

    /**
     * Suspends until runInitialization has stored the SDK, so a call made before that point waits.
     */
    suspend fun showDebugger() {
        sdkState.awaitNotNull().showMediationDebugger()
    }

    /**
     * Readiness is answered by the store, not by the MAX ad objects.
     */
    fun isInterstitialReady(): Boolean = interstitialStore.isReady()

    fun isRewardedReady(): Boolean = rewardedStore.isReady()
}
