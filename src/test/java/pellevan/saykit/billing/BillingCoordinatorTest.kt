/*
 * Tests BillingCoordinator under Robolectric against a PlayStoreStandIn built from catalogue,
 * covering fetching, launching, confirming, querying, restoring and retrying, and the mapping of
 * response codes to BillingError. Purchases are set up with own, stored state is reached through
 * host.purchaseStore(), and events are read back through events. JUnit makes a new instance for
 * each test, so each one gets its own store, validator and coordinator.
 */
package pellevan.saykit.billing

import android.app.Activity
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.PlayStoreStandIn
import com.android.billingclient.api.Purchase
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import pellevan.saykit.feature.purchase.data.db.model.DbFailedConfirmation
import pellevan.saykit.feature.purchase.data.db.model.DbPurchaseRequest

@RunWith(RobolectricTestRunner::class)
class BillingCoordinatorTest {
    private val play = PlayStoreStandIn(catalogue)
    private val validator = PurchaseValidator()
    private val host = billingHost(play, validator, validationEnabled = true)
    private val coordinator = BillingCoordinator(host)

    // Puts an owned purchase into the Play stand-in, as only a test may.
    private fun own(productId: String, token: String, acknowledged: Boolean = true, state: Int = 0, orderId: String? = "GPA.$token") {
        // purchaseTime 1000 comes back as 1000.milliseconds in ActiveSubscription; putOpt leaves
        // orderId out of the JSON when it is null; the tests use state 4 for a pending purchase.
        val json = JSONObject().put("productId", productId).put("purchaseToken", token).put("purchaseTime", 1000L)
            .put("purchaseState", state).put("acknowledged", acknowledged).putOpt("orderId", orderId)
        // Purchases are keyed by token, so owning the same token twice replaces the first
        // purchase.
        play.purchases[token] = Purchase(json.toString(), "signature")
    }

    private fun request(productId: String, token: String?, placement: String) =
        DbPurchaseRequest(productId, token, StoreType.Google, placement, "shop")

    @Test
    fun fetchProductsMapsEveryTypeWithItsPrice() = runBlocking {
        val result = coordinator.fetchProducts(listOf("coins", "vip", "gems"))
        // gems is missing from the expected list: an id that yields no product is left out rather
        // than turning the whole call into an error.
        val expected = listOf(BillingProduct("coins", Price(0.99, "USD")), BillingProduct("vip", Price(4.99, "USD")))
        assertEquals(PurchaseResult(expected), result)
    }

    @Test
    fun purchaseLaunchesTheFlowAndNothingBecomesOwned() = runBlocking {
        val launcher = PurchaseLauncher(Robolectric.buildActivity(Activity::class.java).setup().get())
        val options = PurchaseOptions(ProductType.Subscription)
        // true only means the flow was launched, as the empty purchases map shows.
        assertEquals(PurchaseResult(true), coordinator.purchase(launcher, "vip", options, "vip-monthly", "account-1"))
        assertTrue(play.purchases.isEmpty())
        // An unknown product comes back as a BillingFailure, the case used for codes that have no
        // error of their own.
        val unknown = coordinator.purchase(launcher, "gems", PurchaseOptions(ProductType.InApp), null, null)
        assertTrue(unknown.error is BillingFailure)
    }

    @Test
    fun queryNonConfirmedPurchasesListsPurchasedUnacknowledgedItems() = runBlocking {
        own("coins", "t-coins", acknowledged = false)
        own("no_ads", "t-no-ads")
        own("vip", "t-pending", acknowledged = false, state = 4)
        // t-no-ads is acknowledged and t-pending has state 4, so only t-coins, purchased and
        // unacknowledged, is listed.
        val result = coordinator.queryNonConfirmedPurchases()
        assertEquals(listOf("t-coins"), (result.value as List<*>).map { (it as Purchase).purchaseToken })
    }

    @Test
    fun confirmPurchaseConsumesOrAcknowledges() = runBlocking {
        own("coins", "t-coins", acknowledged = false)
        own("no_ads", "t-no-ads", acknowledged = false)
        assertEquals(PurchaseResult(true), coordinator.confirmPurchase(PurchaseType.Consumable, "t-coins"))
        assertEquals(PurchaseResult(true), coordinator.confirmPurchase(PurchaseType.NonConsumable, "t-no-ads"))
        // Consumable consumes, so t-coins leaves the map; NonConsumable acknowledges, so t-no-ads
        // stays and is marked acknowledged.
        assertEquals(setOf("t-no-ads"), play.purchases.keys)
        assertTrue(play.purchases.getValue("t-no-ads").isAcknowledged)
    }

    @Test
    fun confirmPurchaseRefusesRepeatsUnknownTokensAndPendingPurchases() = runBlocking {
        own("no_ads", "t-no-ads", acknowledged = false)
        own("coins", "t-pending", acknowledged = false, state = 4)
        // The first call acknowledges t-no-ads, so the second one gets ItemAlreadyOwned; unknown
        // and pending tokens both get ItemNotOwned.
        coordinator.confirmPurchase(PurchaseType.NonConsumable, "t-no-ads")
        assertEquals(ItemAlreadyOwned, coordinator.confirmPurchase(PurchaseType.NonConsumable, "t-no-ads").error)
        assertEquals(ItemNotOwned, coordinator.confirmPurchase(PurchaseType.Consumable, "t-unknown").error)
        assertEquals(ItemNotOwned, coordinator.confirmPurchase(PurchaseType.Consumable, "t-pending").error)
    }

    @Test
    fun queryPurchasedProductsCountsAcknowledgedOrFailedConfirmations() = runBlocking {
        own("no_ads", "t-no-ads")
        own("vip", "t-vip")
        own("coins", "t-waiting", acknowledged = false)
        own("coins", "t-retry", acknowledged = false)
        host.purchaseStore().saveFailedConfirmations(listOf(DbFailedConfirmation("t-retry", PurchaseType.Consumable)))
        // t-retry counts although it is unacknowledged, because it is stored as a failed
        // confirmation; t-waiting does not, so coins appears once and vip goes into subscriptions.
        val expected = PurchasedProducts(
            listOf("no_ads", "coins"),
            listOf(ActiveSubscription("vip", 1000.milliseconds, "t-vip")),
        )
        assertEquals(PurchaseResult(expected), coordinator.queryPurchasedProducts())
    }

    @Test
    fun validationDropsRejectedPurchasesAndReportsRevenueOnceAfterTracking() = runBlocking {
        own("no_ads", "t-no-ads")
        own("vip", "t-no-order", orderId = null)
        // vip, whose purchase has no orderId, is missing from the expected result: validation is
        // expected to reject it.
        val expected = PurchaseResult(PurchasedProducts(listOf("no_ads"), emptyList()))
        assertEquals(expected, coordinator.queryPurchasedProducts())
        // No revenue event yet; revenue is expected only after the purchase itself has been marked
        // tracked.
        assertTrue(events("sk_purchase_revenue").isEmpty())
        host.purchaseStore().markPurchaseTracked("t-no-ads")
        coordinator.queryPurchasedProducts()
        coordinator.queryPurchasedProducts()
        // Two more queries give a single revenue event, carrying the GPA.t-no-ads orderId that own
        // builds.
        assertEquals(1, events("sk_purchase_revenue").size)
        assertTrue(events("sk_purchase_revenue").single().contains("2.99 USD"))
        assertTrue(events("sk_purchase_revenue").single().contains("transactionId=GPA.t-no-ads"))
    }

    @Test
    fun restorePurchasesTracksEachTokenOnceWithItsRequest() = runBlocking {
        own("no_ads", "t-no-ads")
        own("vip", "t-vip")
        host.purchaseStore().insertPurchaseRequest(request("no_ads", "t-no-ads", "menu"))
        // The vip request has no token, so it is expected to be matched by product id.
        host.purchaseStore().insertPurchaseRequest(request("vip", null, "level_end"))
        val result = coordinator.restorePurchases()
        assertEquals(listOf("no_ads"), (result.value as PurchasedProducts).inAppProductIds)
        coordinator.restorePurchases()
        val tracked = events("sk_purchase")
        // Two restores still give two sk_purchase events, one per token, each with its request's
        // placement and source.
        assertEquals(2, tracked.size)
        assertTrue(tracked.any { it.contains("data=no_ads") && it.contains("placement=menu source=shop") })
        assertTrue(tracked.any { it.contains("data=vip") && it.contains("placement=level_end source=shop") })
    }

    @Test
    fun retryFailedConfirmationsConfirmsWhatWasStored() = runBlocking {
        assertEquals(NothingToRetry, coordinator.retryFailedConfirmations(RetryReason.AppStart))
        own("coins", "t-coins", acknowledged = false)
        host.purchaseStore().saveFailedConfirmations(listOf(DbFailedConfirmation("t-coins", PurchaseType.Consumable)))
        assertEquals(RetrySucceeded, coordinator.retryFailedConfirmations(RetryReason.AppStart))
        assertTrue(play.purchases.isEmpty())
        // The validator records the token and type, and the stored list is emptied after the
        // success.
        assertEquals(listOf("t-coins" to PurchaseType.Consumable), validator.confirmations)
        assertTrue(host.purchaseStore().getFailedConfirmations().isEmpty())
    }

    @Test
    fun retryKeepsTransientFailuresAndDropsTheRest() = runBlocking {
        val unknown = DbFailedConfirmation("t-unknown", PurchaseType.NonConsumable)
        host.purchaseStore().saveFailedConfirmations(listOf(unknown))
        // t-unknown is owned by nobody, yet the run is RetrySucceeded: such a failure is dropped,
        // while the validator still receives it.
        assertEquals(RetrySucceeded, coordinator.retryFailedConfirmations(RetryReason.Reconnect))
        assertEquals(listOf("t-unknown" to PurchaseType.NonConsumable), validator.confirmations)
        own("no_ads", "t-no-ads", acknowledged = false)
        val kept = DbFailedConfirmation("t-no-ads", PurchaseType.NonConsumable)
        host.purchaseStore().saveFailedConfirmations(listOf(kept))
        play.available = false
        // With play.available false, the run reports RetryFailed and keeps the stored entry as it
        // was.
        assertEquals(RetryFailed, coordinator.retryFailedConfirmations(RetryReason.Reconnect))
        assertEquals(listOf(kept), host.purchaseStore().getFailedConfirmations())
    }

    @Test
    fun responseCodesMapToErrorsAndAllButCancelAreReported() = runBlocking {
        val expected = mapOf(
            BillingResponseCode.USER_CANCELED to UserCanceled,
            BillingResponseCode.NETWORK_ERROR to NetworkError,
            BillingResponseCode.BILLING_UNAVAILABLE to ServiceUnavailable,
            BillingResponseCode.SERVICE_UNAVAILABLE to ServiceUnavailable,
            BillingResponseCode.ITEM_ALREADY_OWNED to ItemAlreadyOwned,
            BillingResponseCode.ITEM_NOT_OWNED to ItemNotOwned,
            BillingResponseCode.SERVICE_DISCONNECTED to ServiceDisconnected,
        )
        // DEVELOPER_ERROR, paired with null, has no error of its own and must come back as a
        // BillingFailure.
        for ((code, error) in expected + (BillingResponseCode.DEVELOPER_ERROR to null)) {
            val failing = object : PlayStoreStandIn(catalogue) {
                override fun status() = result(code)
            }
            val result = BillingCoordinator(billingHost(failing, validator, true)).queryNonConfirmedPurchases()
            if (error != null) assertEquals(error, result.error) else assertTrue(result.error is BillingFailure)
        }
        // Eight codes give seven events, because every code except USER_CANCELED is reported,
        // DEVELOPER_ERROR included.
        assertEquals(7, events("sk_billing_error").size)
        assertTrue(events("sk_billing_error").none { it.contains("UserCanceled") })
    }

    @Test
    fun anExceptionInALockedCallBecomesBillingFailure() = runBlocking {
        // An empty id list is expected to raise an exception; it comes back as a BillingFailure
        // whose message starts with the method name.
        val result = coordinator.fetchProducts(emptyList())
        assertTrue((result.error as BillingFailure).message.startsWith("fetchProducts, exception:"))
        assertEquals(1, events("sk_billing_error").size)
        // A later call still succeeds, so the lock is released after the caught exception.
        assertEquals(2, (coordinator.fetchProducts(listOf("coins", "no_ads")).value as List<*>).size)
    }
}
