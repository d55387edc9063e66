/*
 * Tests for MaxMediator, run under Robolectric, that feed remote-config JSON in and read back what
 * the mediator wrote into the AppLovin SDK settings, the APS registration, the crash reporter and
 * the event log. Each test builds a mediator, calls runInitialization, then checks the outcome.
 * Coroutines run on Dispatchers.Unconfined, so work that runInitialization starts has finished by
 * the time the next statement runs. Within one test, every mediator shares a single SDK object.
 */
package pellevan.saykit.billing

import com.amazon.device.ads.AdRegistration
import com.amazon.device.ads.DTBAdNetwork
import com.amazon.device.ads.MRAIDPolicy
import com.applovin.sdk.AppLovinSdk
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MaxMediatorTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * AppLovinSdk.getInstance caches one object per application context, so every mediator in a
     * test reads and writes the same settings, and a later run overwrites an earlier one.
     */
    private val sdk get() = AppLovinSdk.getInstance(context)

    /**
     * Splices extra ads_settings fields after the fixed enabled flag and key. For example,
     * "maxsdk_banner_id":"b1" gives
     * {"ads_settings":{"maxsdk_enabled":true,"maxsdk_key":"key","maxsdk_banner_id":"b1"},"runtime":{}}.
     */
    private fun mediator(adsSettings: String = "", runtime: String = "{}") = maxMediator(
        context,
        """{"ads_settings":{"maxsdk_enabled":true,"maxsdk_key":"key"${if (adsSettings.isEmpty()) "" else ",$adsSettings"}},
        "runtime":$runtime}""",
    )

    @Test
    fun runInitializationConfiguresAndStartsTheSdk() = runBlocking {
        val mediator = mediator(
            """"maxsdk_interstitial_ids":["i1"," i2 "],"maxsdk_interstitial_post_id":"ipost",
            "maxsdk_rewarded_id":"r1","maxsdk_banner_ids":["b1"],"disabled_networks":"unity,amazon",
            "amazon_aps_enabled":true,"amazon_aps_app_id":"aps-app","amazon_aps_banner_slot_id":"slot-b",
            "amazon_aps_inter_slot_id":"slot-i"""",
            """{"disable_max_cache":1,"disable_ad_unit_cache":["c1"],"debug_mediation":true}""",
        )
        mediator.runInitialization()
        assertEquals(mapOf("mediation" to "maxsdk", "maxsdk_version" to AppLovinSdk.VERSION), mediator.crashReporter.customKeys)
        // The padded " i2 " comes back trimmed.
        assertEquals(listOf("i1", "i2"), mediator.interstitialIds)
        assertEquals(listOf("r1"), mediator.rewardedIds)
        // Selective init receives the ids in this order: interstitials, then the post-interstitial
        // id, then rewarded, then banners.
        assertEquals(listOf("i1", "i2", "ipost", "r1", "b1"), sdk.initializationConfiguration?.adUnitIds)
        assertEquals("key", sdk.initializationConfiguration?.sdkKey)
        // disable_max_cache 1 selects the interstitial ids, including the post id, and the ids in
        // disable_ad_unit_cache are appended.
        assertEquals("i1,i2,ipost,c1", sdk.settings.extraParameters["disable_b2b_ad_unit_ids"])
        assertEquals(1, events("sk_disable_max_cache").size)
        // Each short network key in disabled_networks becomes a full adapter class name, and the
        // names are joined with commas in the order given.
        assertEquals(
            "com.applovin.mediation.adapters.UnityAdsMediationAdapter," +
                "com.applovin.mediation.adapters.AmazonAdMarketplaceMediationAdapter",
            sdk.settings.extraParameters["disable_adapters"],
        )
        // The user identifier comes from the UserInfo that maxMediator in Parts.kt builds.
        assertEquals("metrica-user-1", sdk.settings.userIdentifier)
        // The country code comes from the SDK's initialisation callback, which takes it from the
        // country of the test's locale.
        assertEquals("US", mediator.countryCode.ref)
        // debug_mediation switches on all three debugging aids together.
        assertTrue(sdk.isMediationDebuggerShown && sdk.settings.isCreativeDebuggerEnabled && sdk.settings.isVerboseLogging)
        assertEquals("slot-b", mediator.bannerSlotId)
        assertEquals("slot-i", mediator.interstitialSlotId)
        // No rewarded slot is configured, so it stays null, while the other two slots are set.
        assertNull(mediator.rewardedSlotId)
        assertEquals(DTBAdNetwork.MAX, mediator.bidManager.coreMediation)
        assertEquals("aps-app", AdRegistration.appId)
        assertEquals(MRAIDPolicy.CUSTOM, AdRegistration.mraidPolicy)
    }

    @Test
    fun requestsReachTheirLoadersAndLoadedAdsAreReady() = runBlocking {
        val mediator = mediator(""""maxsdk_banner_id":"b1"""")
        mediator.runInitialization()
        mediator.interstitialStore.request(InterstitialRequest("i1", InterstitialOrigins.Placement("level")))
        mediator.rewardedStore.request(RewardedRequest("r1", RewardedOrigins.Placement("shop")))
        mediator.bannerStore.request(BannerRequest())
        // The loaders report success synchronously once the SDK is initialised, so each store is
        // ready as soon as its request returns.
        assertTrue(mediator.isInterstitialReady())
        assertTrue(mediator.isRewardedReady())
        assertTrue(mediator.bannerStore.isReady())
    }

    @Test
    fun requestsWithoutAnIdOrFromTheCacheAreNotLoaded() = runBlocking {
        val mediator = mediator(""""maxsdk_interstitial_id":"i1"""")
        mediator.runInitialization()
        // A request with a null id, or one whose origin is Cache, starts no load, so neither
        // format becomes ready.
        mediator.interstitialStore.request(InterstitialRequest(null, InterstitialOrigins.Placement("level")))
        mediator.interstitialStore.request(InterstitialRequest("i1", InterstitialOrigins.Cache))
        mediator.rewardedStore.request(RewardedRequest(null, RewardedOrigins.Placement("shop")))
        mediator.rewardedStore.request(RewardedRequest("r1", RewardedOrigins.Cache))
        assertFalse(mediator.isInterstitialReady())
        assertFalse(mediator.isRewardedReady())
    }

    @Test
    fun sendWaterfallEventSendsTheWaterfallOrNothing() {
        val mediator = mediator()
        val networks = listOf(
            AdWaterfallNetwork("APPLOVIN_NETWORK", "1", "u1", 120.milliseconds, null, null),
            AdWaterfallNetwork("UNITY", "2", "u2", 80.milliseconds, 204, "No fill"),
        )
        // The event value is the waterfall latency of 250 ms, and count is the number of networks,
        // 2. The network entries are written as JSON and followed by a details map.
        mediator.sendWaterfallEvent(AdAttempt("i1", "INTER", AdWaterfall("default", 250.milliseconds, networks)), "sk_waterfall")
        // With a null waterfall nothing is logged, so single() finds exactly the event from the
        // line above.
        mediator.sendWaterfallEvent(AdAttempt("i1", "INTER", null), "sk_waterfall")
        val event = events("sk_waterfall").single()
        assertTrue(event.startsWith("sk_waterfall value=250 count=2 data=[{\"name\":\"APPLOVIN_NETWORK\""))
        assertTrue(event.contains("\"latency\":80,\"error\":204,\"message\":\"No fill\"}]"))
        assertTrue(event.endsWith("details={ad_unit_id=i1, format=INTER, waterfall=default}"))
    }

    @Test
    fun showDebuggerWaitsForTheSdk() = runBlocking {
        val mediator = mediator()
        // The launch runs until showDebugger suspends to wait for the SDK. The debugger appears
        // only after runInitialization.
        CoroutineScope(Dispatchers.Unconfined).launch { mediator.showDebugger() }
        assertFalse(sdk.isMediationDebuggerShown)
        mediator.runInitialization()
        assertTrue(sdk.isMediationDebuggerShown)
    }

    @Test
    fun maxOffEndsWithTheMediationErrorAndNoSdk() = runBlocking {
        // Without maxsdk_enabled, one mediation error event is logged and the mediation crash key
        // is still set, but no ids are read and the SDK is never initialised.
        val mediator = maxMediator(context, """{"ads_settings":{"maxsdk_interstitial_id":"i1"}}""")
        mediator.runInitialization()
        assertEquals(1, events("sk_mediation_error").size)
        assertEquals("maxsdk", mediator.crashReporter.customKeys["mediation"])
        assertNull(mediator.interstitialIds)
        assertNull(sdk.initializationConfiguration)
    }

    @Test
    fun listIdsWinOverSingleIdsAndLoaderIdsAreTheFallback() = runBlocking {
        // A list made only of blank ids counts as empty, so the single id i1 is used. The
        // non-blank list r1,r2 beats both r0 and the loader id. The empty native list falls back
        // to n1.
        val mediator = mediator(
            """"maxsdk_interstitial_ids":[" "],"maxsdk_interstitial_id":"i1",
            "interstitial_loaders":[null,{"maxsdk_ad_unit_id":"il"}],
            "maxsdk_rewarded_ids":["r1","r2"],"maxsdk_rewarded_id":"r0",
            "rewarded_loaders":[{"maxsdk_ad_unit_id":"rl"}],"maxsdk_native_ids":[],"maxsdk_native_id":"n1"""",
        )
        mediator.runInitialization()
        assertEquals(listOf("i1"), mediator.interstitialIds)
        assertEquals(listOf("r1", "r2"), mediator.rewardedIds)
        assertEquals(listOf("n1"), mediator.nativeIds)
        // With no list or single id, the first non-blank loader id is used. Rewarded has no source
        // at all here, so it stays null.
        val fallback = mediator(""""interstitial_loaders":[{"maxsdk_ad_unit_id":" "},{"maxsdk_ad_unit_id":"il"}]""")
        fallback.runInitialization()
        assertEquals(listOf("il"), fallback.interstitialIds)
        assertNull(fallback.rewardedIds)
    }

    @Test
    fun disableMaxCacheChoosesTheIdsWhoseCacheIsDisabled() = runBlocking {
        val ids = """"maxsdk_interstitial_id":"i1","maxsdk_rewarded_ids":["r1","c1"]"""
        // Modes 1 and 2 select the interstitial ids and the rewarded ids respectively, and 3
        // selects both. Mode 7 leaves only the listed c1. In mode 2, c1 is both a rewarded id and
        // a cache id but appears once.
        val expected = mapOf(1 to "i1,c1", 2 to "r1,c1", 3 to "i1,r1,c1", 7 to "c1")
        for ((mode, disabled) in expected) {
            mediator(ids, """{"disable_max_cache":$mode,"disable_ad_unit_cache":["c1"]}""").runInitialization()
            assertEquals(disabled, sdk.settings.extraParameters["disable_b2b_ad_unit_ids"])
        }
        // Mode 0 writes no cache parameter. With selective init disabled, the SDK gets an empty id
        // list rather than none.
        mediator(ids, """{"disable_max_cache":0,"disable_selective_init":true}""").runInitialization()
        assertNull(sdk.settings.extraParameters["disable_b2b_ad_unit_ids"])
        assertEquals(emptyList<String>(), sdk.initializationConfiguration?.adUnitIds)
    }

    @Test
    fun disabledNetworkKeysMapExactlyAndUnknownOnesDrop() = runBlocking {
        // Keys match exactly as written: " amazon" with a space and "Amazon" with a capital map to
        // nothing, and so does the unknown "nobody".
        mediator(""""disabled_networks":"admob, amazon,Amazon,bigoAds,nobody"""").runInitialization()
        assertEquals(
            "com.applovin.mediation.adapters.GoogleMediationAdapter," +
                "com.applovin.mediation.adapters.BigoAdsMediationAdapter",
            sdk.settings.extraParameters["disable_adapters"],
        )
        // The runtime field renames the parameter key. With no known network there is nothing to
        // write under that name.
        mediator(""""disabled_networks":"nobody"""", """{"max_disable_adapter_key":"adapters_off"}""").runInitialization()
        assertNull(sdk.settings.extraParameters["adapters_off"])
    }

    @Test
    fun apsSlotIdsNeedAnAppId() = runBlocking {
        // A blank APS app id makes the mediator ignore the slot ids and leave the bid manager's
        // core mediation unset.
        val mediator = mediator(""""amazon_aps_enabled":true,"amazon_aps_app_id":" ","amazon_aps_banner_slot_id":"slot-b"""")
        mediator.runInitialization()
        assertNull(mediator.bannerSlotId)
        assertNull(mediator.bidManager.coreMediation)
    }
}
