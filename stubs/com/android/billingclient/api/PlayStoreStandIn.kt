// Stand-in for the Google Play store service, which cannot be had here. It holds a catalogue of
// products (Play's product details JSON) and the owned purchases, and answers unpaid: a launched
// purchase flow returns OK, but nobody pays, so nothing becomes owned. Owned purchases exist only
// where a test puts them into [purchases].
package com.android.billingclient.api

import android.app.Activity
import org.json.JSONObject

@Suppress("OVERRIDE_DEPRECATION", "DEPRECATION")
open class PlayStoreStandIn(catalogue: List<String>) : BillingClient() {
    private val products = catalogue.map { ProductDetails(it) }

    /** Owned purchases by purchase token. */
    val purchases = LinkedHashMap<String, Purchase>()

    /** False takes the service down: every call answers SERVICE_UNAVAILABLE. */
    var available = true
    private var connected = false

    protected fun result(code: Int) = BillingResult.newBuilder().setResponseCode(code).build()

    // The answer of every call: OK, or SERVICE_UNAVAILABLE while the service is down.
    protected open fun status() =
        result(if (available) BillingResponseCode.OK else BillingResponseCode.SERVICE_UNAVAILABLE)

    private fun typeOf(purchase: Purchase) = products.firstOrNull { it.productId in purchase.products }?.productType

    override fun isReady() = connected && available

    override fun getConnectionState() = if (isReady) ConnectionState.CONNECTED else ConnectionState.DISCONNECTED

    override fun startConnection(listener: BillingClientStateListener) {
        connected = available
        listener.onBillingSetupFinished(status())
    }

    override fun endConnection() {
        connected = false
    }

    override fun queryProductDetailsAsync(params: QueryProductDetailsParams, listener: ProductDetailsResponseListener) {
        // The library's params have no public getters: zza() lists the products, whose zza() is
        // the product id and zzb() the product type.
        val wanted = params.zza().filterIsInstance<QueryProductDetailsParams.Product>().map { it.zza() to it.zzb() }
        val found = products.filter { available && (it.productId to it.productType) in wanted }
        listener.onProductDetailsResponse(status(), found)
    }

    override fun queryPurchasesAsync(params: QueryPurchasesParams, listener: PurchasesResponseListener) {
        val type = params.zza()
        listener.onQueryPurchasesResponse(status(), purchases.values.filter { available && typeOf(it) == type })
    }

    override fun acknowledgePurchase(params: AcknowledgePurchaseParams, listener: AcknowledgePurchaseResponseListener) {
        listener.onAcknowledgePurchaseResponse(
            update(params.purchaseToken) {
                val json = JSONObject(it.originalJson).put("acknowledged", true).toString()
                purchases[it.purchaseToken] = Purchase(json, it.signature)
            },
        )
    }

    override fun consumeAsync(params: ConsumeParams, listener: ConsumeResponseListener) {
        listener.onConsumeResponse(update(params.purchaseToken) { purchases.remove(it.purchaseToken) }, params.purchaseToken)
    }

    private fun update(token: String, action: (Purchase) -> Unit): BillingResult {
        if (!available) return status()
        val purchase = purchases[token] ?: return result(BillingResponseCode.ITEM_NOT_OWNED)
        action(purchase)
        return status()
    }

    override fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult = status()

    private fun unsupported(): Nothing = throw UnsupportedOperationException("not in the Play stand-in")

    override fun isFeatureSupported(feature: String): BillingResult = unsupported()

    override fun showAlternativeBillingOnlyInformationDialog(
        activity: Activity,
        listener: AlternativeBillingOnlyInformationDialogListener,
    ): BillingResult = unsupported()

    override fun showExternalOfferInformationDialog(
        activity: Activity,
        listener: ExternalOfferInformationDialogListener,
    ): BillingResult = unsupported()

    override fun showInAppMessages(
        activity: Activity,
        params: InAppMessageParams,
        listener: InAppMessageResponseListener,
    ): BillingResult = unsupported()

    override fun createAlternativeBillingOnlyReportingDetailsAsync(
        listener: AlternativeBillingOnlyReportingDetailsListener,
    ): Unit = unsupported()

    override fun createExternalOfferReportingDetailsAsync(listener: ExternalOfferReportingDetailsListener): Unit =
        unsupported()

    override fun getBillingConfigAsync(params: GetBillingConfigParams, listener: BillingConfigResponseListener): Unit =
        unsupported()

    override fun isAlternativeBillingOnlyAvailableAsync(listener: AlternativeBillingOnlyAvailabilityListener): Unit =
        unsupported()

    override fun isExternalOfferAvailableAsync(listener: ExternalOfferAvailabilityListener): Unit = unsupported()

    override fun queryPurchaseHistoryAsync(
        params: QueryPurchaseHistoryParams,
        listener: PurchaseHistoryResponseListener,
    ): Unit = unsupported()

    override fun queryPurchaseHistoryAsync(type: String, listener: PurchaseHistoryResponseListener): Unit = unsupported()

    override fun queryPurchasesAsync(type: String, listener: PurchasesResponseListener): Unit = unsupported()

    override fun querySkuDetailsAsync(params: SkuDetailsParams, listener: SkuDetailsResponseListener): Unit =
        unsupported()
}
