/*
 * Runs one Google Play purchase through a BillingCoordinator. It connects, looks up the requested
 * product, stores its mapped form, picks an offer token for subscriptions, records a purchase
 * request and then launches the billing flow. The flow's result is turned into a single Purchase.
 * When the user cancelled, it falls back to a query of existing purchases. The outcome is saved in
 * the purchase store as a purchase or a failure, and a purchased item is tracked, consumed and
 * then verified through the coordinator to build the PurchaseOutcome. Most failures go through
 * coordinator.onError or tryHandleBillingResultError and return at once, while a plain
 * cancellation returns CancelledError directly.
 */
package pellevan.saykit.billing

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import pellevan.saykit.feature.purchase.data.db.model.DbPurchaseRequest

/**
 * All inputs are fixed at construction, and execute only reads them; the one value it reassigns is
 * its local purchase variable.
 */
private class PurchaseFlow(
    private val coordinator: BillingCoordinator,
    private val tag: String,
    private val request: PurchaseRequest,
    private val subscriptionOfferId: String?,
    private val operation: String,
    private val obfuscatedAccountId: String?,
    private val obfuscatedProfileId: String?,
    private val upgradeParams: UpgradeParams?,
) {
    /**
     * Returns either a failure outcome produced by the coordinator or a PurchaseOutcome holding a
     * verified result, CancelledError or FallbackError.
     */
    suspend fun execute(): PurchaseOutcome {
        BillingLog.log(coordinator.environment.logger(), "GoogleBilling", tag,
            "request: id=${request.id} subscriptionOfferId=$subscriptionOfferId")

        // The connection is requested before any billing client call below.
        coordinator.connect(ConnectionRequest)

        // query product details
        val (queryBillingResult, details) = coordinator.environment.billingClient().queryProductDetails(
            productIds = listOf(request.id),
            productCategory = request.type.toProductCategory(),
        )

        // A non-null value from tryHandleBillingResultError means the query failed, and it becomes
        // the outcome; null lets the flow continue.
        coordinator.tryHandleBillingResultError(
            billingResult = queryBillingResult,
            tag = tag,
            operation = operation,
            failedAction = "query product",
            request = request,
        )?.let { return it }

        // A detail must match both the requested id and the store type string for its category,
        // "inapp" or "subs"; a null or empty list, or no match, ends in "Failed to get product".
        val productDetails = details?.firstOrNull {
            it.productId == request.id && it.productType == when (request.type.toProductCategory()) {
                ProductCategory.Inapp -> "inapp"
                ProductCategory.Subscription -> "subs"
            }
        } ?: run {
            return coordinator.onError(PurchaseError("Failed to get product"), tag, operation)
        }

        // build a purchase product for verification and saving
        val purchaseProduct = productDetails.toPurchaseProduct(request.type, request.type.toProductCategory())
            ?: return coordinator.onError(PurchaseError("Failed to map product"), tag, operation)

        // The product is stored before the offer lookup, so it stays saved even when no offer is
        // found below.
        coordinator.environment.purchaseStore().saveProduct(purchaseProduct)

        // In-app items use no token. For a subscription with subscriptionOfferId null, the default
        // offer token is used. With an id such as "intro", the token of the first offer whose
        // offerId is "intro" is used. A missing offer, a null offers list or a product that is not
        // a SubscriptionProduct makes the whole expression null, which returns an error.
        val offerToken = when (request.type.toProductCategory()) {
            ProductCategory.Inapp -> null
            ProductCategory.Subscription -> {
                when (
                    val subscriptionProduct = purchaseProduct as? SubscriptionProduct
                ) {
                    null -> null
                    else -> {
                        when (subscriptionOfferId) {
                            null -> subscriptionProduct.defaultOfferToken
                            else -> subscriptionProduct.offers
                                ?.firstOrNull { it.offerId == subscriptionOfferId }
                                ?.offerToken
                        }
                    }
                } ?: return coordinator.onError(
                    error = PurchaseError("Failed to find an offer with id=$subscriptionOfferId"),
                    tag = tag,
                    operation = operation,
                )
            }
        }

        // The duration is read once, and the same value is written into the request, the failure
        // record and the saved purchase.
        val duration = coordinator.environment.getCurrentDuration()

        // save the purchase request
        val purchaseRequest = DbPurchaseRequest(
            productId = purchaseProduct.id,
            duration = duration,
            vendor = StoreVendor.Google,
            productType = request.type,
            orderId = null,
            obfuscatedAccountId = obfuscatedAccountId,
            obfuscatedProfileId = obfuscatedProfileId,
        )
        // The request is inserted before the flow is launched, so it is stored whatever the flow's
        // outcome.
        coordinator.environment.purchaseStore().insertPurchaseRequest(purchaseRequest)

        // A null upgradeParams counts as not an upgrade.
        val isUpgrade = (upgradeParams != null) && upgradeParams.isUpgrade

        // launching a purchase flow
        val purchasesResult = coordinator.environment.billingClient().launchPurchaseFlow(
            productDetails,
            offerToken,
            isUpgrade,
        )

        val billingResult = purchasesResult.billingResult
        // Only the first returned purchase whose products include the requested id is used.
        var purchase = purchasesResult.purchases?.firstOrNull {
            it.products.contains(request.id)
        }

        // recover an interrupted purchase
        if (purchase == null) {
            // Only USER_CANCELED starts recovery; any other code leaves purchase null.
            when (billingResult.responseCode) {
                BillingClient.BillingResponseCode.USER_CANCELED -> {
                    val purchasesResult = coordinator.environment
                        .billingClient()
                        .queryPurchases(request.type.toProductCategory())

                    purchase = purchasesResult
                        .purchasesList
                        .firstOrNull {
                            // Thanks to short-circuiting, acknowledgePurchase runs only on
                            // unacknowledged purchases of this product, one after another until
                            // one returns null. That purchase is taken as recovered, and the
                            // earlier ones were still passed to acknowledgePurchase.
                            it.isAcknowledged.not() &&
                                it.products.contains(purchaseProduct.id) &&
                                coordinator.environment.purchaseStore()
                                    .acknowledgePurchase(it.purchaseToken) == null
                        }

                    if (purchase != null) {
                        BillingLog.log(coordinator.environment.logger(), "GoogleBilling", tag,
                            "Interrupted purchase has been recovered")
                    }
                }

                else -> {
                    // do nothing
                }
            }
        }

        // no failure is saved for ITEM_ALREADY_OWNED
        if (purchase == null && billingResult.responseCode != BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            coordinator.environment.purchaseStore().saveFailure(request.id, duration)
        }

        if (purchase != null) {
            // The purchase is saved before its state is checked, so pending and unspecified
            // purchases are stored too.
            coordinator.environment.purchaseStore().savePurchase(
                storeSku = request.id,
                duration = duration,
                purchaseToken = purchase.purchaseToken,
            )

            when (purchase.purchaseState) {
                // Only PURCHASED continues to verification; every other state returns an error,
                // with PENDING mapped to PendingPurchaseState.
                Purchase.PurchaseState.PURCHASED -> {
                    coordinator.environment.purchaseTracker().recordPurchase(
                        product = purchaseProduct,
                        purchase = purchase,
                        obfuscatedAccountId = obfuscatedAccountId,
                        obfuscatedProfileId = obfuscatedProfileId,
                    )

                    // Consumption happens only after the purchase has been recorded by the
                    // tracker.
                    coordinator.environment.purchaseStore().consumePurchase(purchase.purchaseToken)
                }

                Purchase.PurchaseState.UNSPECIFIED_STATE -> {
                    return coordinator.onError(PurchaseError("Purchase state is unspecified"), tag, operation)
                }

                Purchase.PurchaseState.PENDING -> {
                    return coordinator.onError(PendingPurchaseState, tag, operation)
                }

                else -> {
                    return coordinator.onError(PurchaseError("Purchase state is unknown"), tag, operation)
                }
            }
        } else {
            // A cancellation with no recovered purchase is logged and returned directly, without
            // going through onError.
            if (billingResult.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
                BillingLog.log(coordinator.environment.logger(), "GoogleBilling", tag,
                    "error=${CancelledError} operation=$operation")
                return PurchaseOutcome(CancelledError)
            }

            coordinator.tryHandleBillingResultError(
                billingResult = billingResult,
                tag = tag,
                operation = operation,
                failedAction = "billing flow result",
                request = request,
            )?.let { return it }

            // Reached when tryHandleBillingResultError returns null, meaning the billing result
            // was not treated as an error yet no matching purchase exists.
            return coordinator.onError(
                error = PurchaseError("Failed to get purchase"),
                tag = tag,
                operation = operation,
            )
        }

        // a purchase whose verification is still pending is returned as pending
        val result = when (coordinator.verifyPurchase(purchase, purchaseProduct)) {
            // A null verification result is treated the same as ValidPurchase.
            null, is ValidPurchase -> {
                PurchaseVerifiedResult(
                    product = purchaseProduct,
                    purchaseData = PurchaseData(
                        vendorProductId = purchaseProduct.id,
                        vendor = StoreVendor.Google,
                        transactionId = purchase.orderId,
                        receipt = purchase.originalJson,
                        receiptSignature = purchase.signature,
                    ),
                    isPending = false,
                )
            }

            is PendingVerification -> {
                PurchaseVerifiedResult(
                    product = purchaseProduct,
                    purchaseData = PurchaseData(
                        vendorProductId = purchaseProduct.id,
                        vendor = StoreVendor.Google,
                        transactionId = purchase.orderId,
                        receipt = purchase.originalJson,
                        receiptSignature = purchase.signature,
                    ),
                    isPending = true,
                )
            }

            is InvalidPurchase -> FallbackError
        }

        return PurchaseOutcome(
            result = result,
        )
    }
}
