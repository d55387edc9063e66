package pellevan.saykit.billing

import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase

open class PurchaseErrorHandler(protected val host: BillingHost) {
    protected val validationEnabled: Boolean get() = host.validationEnabled

    // Logs the error as the cancel path in checkResponse does, then reports it.
    protected fun handleError(error: BillingError, method: String, operation: String): PurchaseResult {
        writeLog(host.logger(), "GoogleBilling", method, "error=$error operation=$operation")
        host.purchaseTracker().trackError(error, method, operation)
        return PurchaseResult(error)
    }
}

fun writeLog(logger: BillingLogger, tag: String, method: String, message: String) {
    logger.log(tag, "$method: $message")
}

fun writeLog(logger: BillingLogger, tag: String, method: String, throwable: Throwable) {
    logger.log(tag, "$method: $throwable", throwable)
}

/**
 * An in-app product takes its one-time price; a subscription the recurring price of the offer with
 * [offerToken], or of its first offer when that is null. Null when no price is found.
 */
fun mapProduct(details: ProductDetails, offerToken: String?, productType: ProductType): BillingProduct? {
    val price = when (productType) {
        ProductType.InApp -> details.oneTimePurchaseOfferDetails
            ?.let { Price(it.priceAmountMicros / 1_000_000.0, it.priceCurrencyCode) }
        ProductType.Subscription -> details.subscriptionOfferDetails
            ?.firstOrNull { offerToken == null || it.offerToken == offerToken }
            ?.pricingPhases?.pricingPhaseList?.lastOrNull()
            ?.let { Price(it.priceAmountMicros / 1_000_000.0, it.priceCurrencyCode) }
    } ?: return null
    return BillingProduct(details.productId, price)
}

fun reportPurchase(
    tracker: PurchaseTracker,
    product: BillingProduct,
    purchase: Purchase,
    placement: String?,
    source: String?,
) {
    tracker.trackPurchase(product, purchase.purchaseToken, placement, source)
}

fun toProductType(type: PurchaseType): ProductType =
    if (type == PurchaseType.Subscription) ProductType.Subscription else ProductType.InApp

fun toBillingFailure(billingResult: BillingResult, description: String) =
    BillingFailure("$description, code=${billingResult.responseCode}: ${billingResult.debugMessage}")
