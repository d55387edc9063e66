/*
 * Wraps the Play Billing calls as suspend functions that first make sure of a connection, then
 * build the request params and return Play's own result. A failed connection comes back in each
 * method's own result shape, carrying the setup response code, so callers only need to check
 * responseCode. launchPurchase first queries the details of its one product and then builds the
 * flow from them.
 */
package pellevan.saykit.billing

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ProductDetailsResult
import com.android.billingclient.api.PurchasesResult
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.android.billingclient.api.acknowledgePurchase
import com.android.billingclient.api.consumePurchase
import com.android.billingclient.api.queryProductDetails
import com.android.billingclient.api.queryPurchasesAsync
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/** Google Play Billing for the coordinator; every call connects first when the client is not ready. */
class PlayBillingClient(private val client: BillingClient) {
    // Null once connected, else the failed setup result.
    private suspend fun connect(): BillingResult? {
        // A connected client skips setup; disconnects are not tracked here, so a later call that
        // finds isReady false reconnects.
        if (client.isReady) return null
        val result = suspendCancellableCoroutine { continuation ->
            client.startConnection(object : BillingClientStateListener {
                override fun onBillingSetupFinished(billingResult: BillingResult) {
                    // The isActive guard stops a late or repeated setup callback from resuming the
                    // continuation a second time, which would throw.
                    if (continuation.isActive) continuation.resume(billingResult)
                }

                override fun onBillingServiceDisconnected() = Unit
            })
        }
        // OK becomes null, meaning connected; any other result, such as BILLING_UNAVAILABLE, is
        // handed back for the caller to return.
        return result.takeIf { it.responseCode != BillingClient.BillingResponseCode.OK }
    }

    suspend fun queryPurchases(type: ProductType): PurchasesResult {
        // A failed connection yields an empty purchase list together with the setup response code.
        connect()?.let { return PurchasesResult(it, emptyList()) }
        return client.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(type.value).build())
    }

    suspend fun queryProductDetails(productIds: List<String>, type: ProductType): ProductDetailsResult {
        // On failure the product details are null, so launchPurchase checks the response code
        // before reading them.
        connect()?.let { return ProductDetailsResult(it, null) }
        val products = productIds.map {
            QueryProductDetailsParams.Product.newBuilder().setProductId(it).setProductType(type.value).build()
        }
        return client.queryProductDetails(QueryProductDetailsParams.newBuilder().setProductList(products).build())
    }

    suspend fun consume(token: String): BillingResult {
        connect()?.let { return it }
        return client.consumePurchase(ConsumeParams.newBuilder().setPurchaseToken(token).build()).billingResult
    }

    suspend fun acknowledge(token: String): BillingResult {
        connect()?.let { return it }
        return client.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder().setPurchaseToken(token).build())
    }

    suspend fun launchPurchase(
        launcher: PurchaseLauncher,
        productId: String,
        options: PurchaseOptions,
        offerToken: String?,
        accountId: String?,
    ): BillingResult {
        val (detailsResult, productDetails) = queryProductDetails(listOf(productId), options.productType)
        if (detailsResult.responseCode != BillingClient.BillingResponseCode.OK) return detailsResult
        // When no details match, the method returns ITEM_UNAVAILABLE with a message naming the id
        // instead of launching a flow.
        val details = productDetails?.firstOrNull { it.productId == productId }
            ?: return BillingResult.newBuilder()
                .setResponseCode(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE)
                .setDebugMessage("No product details for $productId")
                .build()
        // The offer token is set only when it is non-null, so in-app products launch without one.
        val productParams = BillingFlowParams.ProductDetailsParams.newBuilder()
            .setProductDetails(details)
            .apply { offerToken?.let { setOfferToken(it) } }
            .build()
        val flowParams = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(listOf(productParams))
            .apply { accountId?.let { setObfuscatedAccountId(it) } }
            .build()
        // The returned result reports only whether the flow started; the purchase itself is
        // delivered outside this call.
        return client.launchBillingFlow(launcher.activity, flowParams)
    }
}
