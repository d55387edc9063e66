/*
 * Runs the billing coordinator and then the Max mediator once each under Robolectric and prints
 * what comes back, with the Android log sent to stdout. Billing works on a new PlayStoreStandIn.
 * The ads part builds the mediator from the remoteConfig JSON, initialises it, prints the ids, the
 * Amazon slots and the country code, queues requests, and sends a waterfall event.
 */
package pellevan.saykit.billing

import android.app.Activity
import com.android.billingclient.api.PlayStoreStandIn
import com.applovin.sdk.AppLovinSdk
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import pellevan.saykit.feature.purchase.data.db.model.DbFailedConfirmation

/**
 * The game's part, run under Robolectric: builds the billing and ads hosts, calls every job once
 * and prints each result. Not a test: `mvn -B test -Dtest=Example` starts it.
 */
@RunWith(RobolectricTestRunner::class)
class Example {
    /**
     * Keys follow the snake_case names in AdsSettings and RuntimeSettings; fields left out, such
     * as the native ids, parse to null.
     */
    private val remoteConfig = """{
        "ads_settings":{"maxsdk_enabled":true,"maxsdk_key":"sdk-key",
            "maxsdk_interstitial_ids":["inter-1","inter-2"],"maxsdk_interstitial_post_id":"inter-post",
            "maxsdk_rewarded_ids":["rewarded-1","rewarded-2"],"maxsdk_banner_id":"banner-1",
            "disabled_networks":"unity,facebook,unknown",
            "amazon_aps_enabled":true,"amazon_aps_app_id":"aps-app","amazon_aps_banner_slot_id":"aps-banner",
            "amazon_aps_banner_leader_slot_id":"aps-leader","amazon_aps_inter_slot_id":"aps-inter",
            "amazon_aps_rewarded_slot_id":"aps-rewarded"},
        "runtime":{"disable_max_cache":3,"disable_ad_unit_cache":["inter-legacy"]}}"""

    @Test
    fun run() = runBlocking {
        // Set before any call, so that the Log output of EventLogger, BillingLogger and
        // CrashReporter appears in the printed run.
        ShadowLog.stream = System.out

        val host = billingHost(PlayStoreStandIn(catalogue), PurchaseValidator(), validationEnabled = true)
        val billing = BillingCoordinator(host)
        println("fetchProducts: ${billing.fetchProducts(listOf("coins", "no_ads", "vip"))}")
        val launcher = PurchaseLauncher(Robolectric.buildActivity(Activity::class.java).setup().get())
        val inApp = PurchaseOptions(ProductType.InApp)
        // As the tests show, launching owns nothing, so these calls add no purchase for the
        // queries that follow.
        println("purchase coins: ${billing.purchase(launcher, "coins", inApp, null, "account-1")}")
        val subscription = PurchaseOptions(ProductType.Subscription)
        println("purchase vip: ${billing.purchase(launcher, "vip", subscription, "vip-monthly", "account-1")}")
        println("queryNonConfirmedPurchases: ${billing.queryNonConfirmedPurchases()}")
        // The token is not owned, so this prints an ItemNotOwned error.
        println("confirmPurchase: ${billing.confirmPurchase(PurchaseType.Consumable, "unknown-token")}")
        println("queryPurchasedProducts: ${billing.queryPurchasedProducts()}")
        println("restorePurchases: ${billing.restorePurchases()}")
        val failed = DbFailedConfirmation("failed-token", PurchaseType.NonConsumable)
        // retryFailedConfirmations reads this stored entry; failed-token is not owned by any
        // purchase.
        host.purchaseStore().saveFailedConfirmations(listOf(failed))
        println("retryFailedConfirmations: ${billing.retryFailedConfirmations(RetryReason.AppStart)}")

        val context = RuntimeEnvironment.getApplication()
        val ads = maxMediator(context, remoteConfig)
        ads.runInitialization()
        println("interstitialIds=${ads.interstitialIds} rewardedIds=${ads.rewardedIds} bannerIds=${ads.bannerIds}")
        println(
            "slots banner=${ads.bannerSlotId} leader=${ads.leaderSlotId} " +
                "interstitial=${ads.interstitialSlotId} rewarded=${ads.rewardedSlotId} countryCode=${ads.countryCode.ref}",
        )
        ads.interstitialStore.request(InterstitialRequest("inter-1", InterstitialOrigins.Placement("level_end")))
        ads.rewardedStore.request(RewardedRequest("rewarded-1", RewardedOrigins.Placement("shop")))
        // A request with a null rewardedId is queued as well; the channel keeps requests in order
        // whatever ad unit they name.
        ads.rewardedStore.request(RewardedRequest(null, RewardedOrigins.Placement("shop")))
        // Readiness needs a loaded ad in each store, and in AdStore only onLoaded sets it.
        println("interstitialReady=${ads.isInterstitialReady()} rewardedReady=${ads.isRewardedReady()}")
        val networks = listOf(
            AdWaterfallNetwork("APPLOVIN_NETWORK", "1", "inter-1", 140.milliseconds, null, null),
            AdWaterfallNetwork("UNITY", "2", "inter-1", 60.milliseconds, 204, "No fill"),
        )
        // The network latencies, 140 and 60 ms, add up to the 200 ms given for the waterfall; the
        // UNITY entry carries error 204 and its message.
        val attempt = AdAttempt("inter-1", "INTER", AdWaterfall("default", 200.milliseconds, networks))
        println("sendWaterfallEvent, the event follows:")
        ads.sendWaterfallEvent(attempt, "sk_waterfall")
        ads.showDebugger()
        // Asks the AppLovin SDK whether showDebugger opened the mediation debugger.
        println("mediationDebuggerShown=${AppLovinSdk.getInstance(context).isMediationDebuggerShown}")
    }
}
