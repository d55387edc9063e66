/*
 * BillingManager puts the delegated product service behind a connection check, runs each call on
 * the dispatcher context taken from the store, and logs every result. confirmPurchase,
 * restorePurchases, getConfirmedProducts and getNonConfirmedProducts run one at a time under a
 * shared mutex, while fetchProducts and purchase skip it. purchase runs purchaseInternal, which
 * may first check that the product exists and validate it. It then buys if needed and turns a
 * verified purchase into PurchaseData.
 */
package pellevan.saykit.billing

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

internal class BillingManager(dependencies: BillingDependencies) :
    BillingService, BillingDelegate by dependencies {
    /**
     * While false, each public suspend method returns BillingUnavailableError without calling
     * productService; purchase reaches this check through purchaseInternal.
     */
    var connected = false
    var loggingEnabled = false
    var callback: () -> Unit = {}

    /**
     * Held across both the service call and its logging, so one locked call's result is logged
     * before the next locked call starts.
     */
    private val mutex = Mutex()

    /**
     * Read again on every access; throws ClassCastException if store is not a DispatcherHolder.
     */
    private val dispatcherContext: CoroutineContext
        get() = (store as DispatcherHolder).context.value

    suspend fun confirmPurchase(
        storeProductId: String,
        productType: BillingProductType,
        purchaseToken: String,
        orderId: String?
    ): PurchaseOutcome {
        if (!this.connected) {
            return PurchaseOutcome(BillingUnavailableError)
        }

        return mutex.withLock {
            val result = withContext(this.dispatcherContext) {
                productService.confirmPurchase(storeProductId, purchaseToken, productType, orderId)
            }

            withContext(this.dispatcherContext) {
                logResult("confirmPurchase", result)
            }

            result
        }
    }

    suspend fun fetchProducts(purchases: List<PurchaseRequest>): PurchaseOutcome {
        if (!this.connected) {
            return PurchaseOutcome(BillingUnavailableError)
        }

        // No lock here, so a product fetch may overlap any of the locked calls.
        val result = withContext(this.dispatcherContext) {
            productService.fetchProducts(purchases)
        }

        withContext(this.dispatcherContext) {
            logResult("fetchProducts", result)
        }

        return result
    }

    suspend fun restorePurchases(): PurchaseStateResult {
        if (!this.connected) {
            return PurchaseStateResult(products = null, BillingUnavailableError)
        }

        return mutex.withLock {
            val result = withContext(this.dispatcherContext) {
                productService.restorePurchases()
            }

            withContext(this.dispatcherContext) {
                logResult("restorePurchases", result)
            }

            result
        }
    }

    suspend fun getConfirmedProducts(): PurchaseStateResult {
        if (!this.connected) {
            return PurchaseStateResult(products = null, BillingUnavailableError)
        }

        return mutex.withLock {
            val result = withContext(this.dispatcherContext) {
                productService.getConfirmedProducts()
            }

            withContext(this.dispatcherContext) {
                logResult("getConfirmedProducts", result)
            }

            result
        }
    }

    suspend fun purchaseInternal(
        product: PurchaseRequest,
        purchaseToken: String?,
        upgradeParams: UpgradeParams?,
        skuDetailsToken: String?,
        skuDetailsTokens: String?
    ): PurchaseOutcome {
        if (!this.connected) {
            return PurchaseOutcome(BillingUnavailableError)
        }

        // Optional validation step; no result, a fallback or an unavailable result goes on to the regular purchase
        val validation: PurchaseOutcome? = if (state.isEnabled) {
            // Called without its own dispatcher switch; purchase supplies the dispatcher context
            // around the whole of purchaseInternal.
            val fetchResult = productService.fetchProducts(listOf(product)).value

            // A fetch error ends the purchase early and is returned unchanged, with no validation
            // or purchase attempted.
            if (fetchResult is BillingError) {
                return PurchaseOutcome(fetchResult)
            }

            // Assumes any non-error value from fetchProducts is the product list.
            val products = fetchResult as List<BillingProduct>

            // Only the id is compared, so the returned product's type and other fields are not
            // checked.
            val containsProduct = products.find { it.id == product.id } != null

            if (containsProduct) {
                state.validate(product)
            } else {
                // A product the store does not return is logged, tracked in storage and returned
                // as a PurchaseError, with no purchase attempted.
                val error = PurchaseError(errorFailedToFindProductMessage)

                BillingLog.log(
                    this.scope,
                    "BillingManager",
                    null,
                    "Failed to find product ${product.id}",
                )

                storage.track(error)

                return PurchaseOutcome(error)
            }
        } else {
            null
        }

        // Example: validation returns FallbackError, so productService.purchase runs. Validation
        // returns a success or any other error, so that result is passed on without a purchase.
        val outcome = if (
            validation == null ||
            validation.error is FallbackError ||
            validation.error is BillingUnavailableError
        ) {
            productService.purchase(product, purchaseToken, upgradeParams, skuDetailsToken, skuDetailsTokens)
        } else {
            validation
        }

        // The owned id is saved, but the outcome is still passed on as an error.
        if (outcome.error is ItemAlreadyOwnedError) {
            storage.saveOwnedProduct(product.id)
        }

        val value = outcome.value
        // Any non-error value is cast to PurchaseVerifiedResult, including a result that came
        // straight from validation.
        if (value !is BillingError) {
            return PurchaseOutcome(mapPurchase(product, value as PurchaseVerifiedResult))
        }
        return PurchaseOutcome(value)
    }

    suspend fun getNonConfirmedProducts(): PurchaseStateResult {
        if (!this.connected) {
            return PurchaseStateResult(products = null, BillingUnavailableError)
        }

        return mutex.withLock {
            val result = withContext(this.dispatcherContext) {
                productService.getNonConfirmedProducts()
            }

            withContext(this.dispatcherContext) {
                logResult("getNonConfirmedProducts", result)
            }

            result
        }
    }

    suspend fun purchase(
        product: PurchaseRequest,
        purchaseToken: String?,
        upgradeParams: UpgradeParams?,
        skuDetailsToken: String?,
        skuDetailsTokens: String?
    ): PurchaseOutcome {
        // Adds no connection check or lock of its own; the connection check happens inside
        // purchaseInternal.
        val result = withContext(this.dispatcherContext) {
            purchaseInternal(product, purchaseToken, upgradeParams, skuDetailsToken, skuDetailsTokens)
        }

        withContext(this.dispatcherContext) {
            logResult("purchase", result)
        }

        return result
    }

    private fun logResult(method: String, result: Any) {
        BillingLog.log(this.scope, "BillingManager", null, "$method: $result")
    }

    /**
     * Combines the request's type with the purchase's id, token and orderId and the price fields
     * of outcome.data.
     */
    private fun mapPurchase(
        product: PurchaseRequest,
        outcome: PurchaseVerifiedResult
    ): PurchaseData {
        val id = outcome.purchase.id
        val productType = product.type
        val purchaseToken = outcome.purchase.token.token
        val orderId = outcome.purchase.token.orderId
        val skuDetails = outcome.data
        val price = skuDetails.price
        val currency = skuDetails.currency
        val formattedPrice = skuDetails.formattedPrice

        return PurchaseData(
            id = id,
            type = productType,
            token = purchaseToken,
            orderId = orderId,
            price = price,
            formattedPrice = formattedPrice,
            currency = currency,
        )
    }

    companion object {
        private val errorFailedToFindProductMessage =
            "Failed to find product"
    }
}
