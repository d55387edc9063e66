/*
 * Wraps Google Play Billing calls for product lookup, launching purchases, confirming them by
 * consume or acknowledge, listing owned purchases, and retrying stored failed confirmations,
 * returning PurchaseResult or RetryResult values. The public entry points serialize on one shared
 * mutex and run on the host's main dispatcher. The *Internal methods take no lock and are called
 * from inside those locked wrappers. Each billing response goes through checkResponse, and any
 * non-null error result is returned at once through `?.let { return it }`. Purchase and revenue
 * analytics are keyed by purchase token in the purchase store, and revenue is reported only after
 * the purchase itself has been tracked.
 */
package pellevan.saykit.billing

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import pellevan.saykit.feature.purchase.data.db.model.DbFailedConfirmation
import pellevan.saykit.feature.purchase.data.db.model.DbPurchaseAnalytics
import pellevan.saykit.feature.purchase.data.db.model.DbPurchaseRequest

class BillingCoordinator(host: BillingHost) : PurchaseErrorHandler(host) {
    var observer: suspend () -> Unit = {}
    /**
     * Shared by every locked entry point. kotlinx Mutex is not reentrant, so code that already
     * holds it must call the *Internal variants and not another locked method.
     */
    val mutex = Mutex()

    /**
     * For each product type, gathers purchases in PURCHASED state, fetches details for all their
     * product ids in one query, and hands each purchase with each of its matching products to
     * trackPurchase. A thrown error skips the remaining product types.
     */
    suspend fun trackPendingPurchases() {
        mutex.withLock {
            try {
                withContext(host.dispatchers().main) {
                    for (productType in ProductType.entries) {
                        val purchases = host.billingClient().queryPurchases(productType).purchasesList
                            .filter { it.purchaseState == Purchase.PurchaseState.PURCHASED }
                        if (purchases.isEmpty()) continue
                        val products = host.billingClient()
                            .queryProductDetails(purchases.flatMap { it.products }, productType)
                            .productDetailsList
                            ?.mapNotNull { mapProduct(it, null, productType) }
                            .orEmpty()
                        for (purchase in purchases) {
                            // A purchase carrying several product ids calls trackPurchase once per
                            // matching product, all with the same token, so the token's
                            // purchaseTracked flag decides whether the later calls report again.
                            products.filter { it.id in purchase.products }.forEach { trackPurchase(it, purchase) }
                        }
                    }
                }
            } catch (e: CancellationException) {
                // Rethrown so cancellation propagates instead of being swallowed by the Throwable
                // catch below.
                throw e
            } catch (e: Throwable) {
                // Failures are ignored; tracking is retried on the next run.
            }
        }
    }

    /**
     * Reports a purchase once per token: it returns early when the stored analytics already have
     * purchaseTracked set.
     */
    suspend fun trackPurchase(product: BillingProduct, purchase: Purchase) {
        val analytics: DbPurchaseAnalytics? = host.purchaseStore().getAnalytics(purchase.purchaseToken)
        if (analytics != null && analytics.purchaseTracked) {
            return
        }
        // The request is looked up by purchase token first and then by product id. When neither
        // lookup finds one, placement and source are passed as null.
        val request: DbPurchaseRequest? = host.purchaseStore().getRequest(purchase.purchaseToken, StoreType.Google)
            ?: host.purchaseStore().getRequestByProductId(product.id, StoreType.Google)
        reportPurchase(host.purchaseTracker(), product, purchase, request?.placement, request?.source)
        // Marked only after reportPurchase returns, so a throw during reporting leaves the token
        // untracked and it is tried again on a later call.
        host.purchaseStore().markPurchaseTracked(purchase.purchaseToken)
    }

    /**
     * Returns null when validation is disabled. Callers compare the result with Rejected, so a
     * null result keeps the purchase.
     */
    suspend fun validate(purchase: Purchase, product: BillingProduct): ValidationResult? {
        if (!validationEnabled) {
            return null
        }
        val result = host.purchaseValidator().validate(
            product.price.amount,
            product.price.currency,
            product.id,
            purchase.purchaseToken,
            purchase.signature,
            purchase.originalJson,
        )
        // Revenue tracking runs only for a Validated result, and trackRevenue applies its own
        // once-per-token checks.
        if (result is Validated) {
            trackRevenue(product, purchase, result)
        }
        return result
    }

    /**
     * Takes no lock, so the caller must already hold the mutex. A failed query for either product
     * type returns that error and drops results already gathered for the other type.
     */
    suspend fun queryPurchasedProductsInternal(method: String, operation: String): PurchaseResult {
        var inAppPurchases: List<Purchase> = emptyList()
        var subscriptionPurchases: List<Purchase> = emptyList()
        for (productType in ProductType.entries) {
            val (billingResult, purchasesList) = host.billingClient().queryPurchases(productType)
            checkResponse(billingResult, method, operation, "$method, ${productType.value}, query purchases")
                ?.let { return it }
            // Only purchases that are acknowledged or already waiting for a retried confirmation count.
            var purchases: List<Purchase> = purchasesList
                .filter { it.purchaseState == Purchase.PurchaseState.PURCHASED }
                .filter { purchase ->
                    purchase.isAcknowledged ||
                        host.purchaseStore().findFailedConfirmation(purchase.purchaseToken) != null
                }
            val productIds = purchases.asSequence()
                .map { it.products }
                .flatten()
                .toList()
            // Product details are fetched only when validation is enabled and at least one
            // purchase passed the filters above.
            if (validationEnabled && productIds.isNotEmpty()) {
                val (detailsResult, productDetails) =
                    host.billingClient().queryProductDetails(productIds, productType)
                checkResponse(detailsResult, method, operation, "$method, ${productType.value}, query products")
                    ?.let { return it }
                val products = productDetails?.mapNotNull { mapProduct(it, null, productType) }
                // A purchase is kept unless a product in it validates as Rejected. Product ids
                // with no mapped details are skipped by mapNotNull, and `all` on an empty list is
                // true. Example: products [a, b], where a has no details and b validates as null,
                // gives true, so the purchase stays.
                purchases = purchases.filter { purchase ->
                    purchase.products
                        .mapNotNull { productId -> products?.firstOrNull { it.id == productId } }
                        .all { product -> validate(purchase, product) != Rejected }
                }
            }
            // Each product type overwrites one of the two lists, so the last matching type in
            // ProductType.entries wins.
            if (productType == ProductType.Subscription) {
                subscriptionPurchases = purchases
            } else {
                inAppPurchases = purchases
            }
        }
        val inAppProductIds = inAppPurchases.map { it.products }.flatten()
        // Produces one ActiveSubscription per product id per purchase. purchaseTime is read as
        // epoch milliseconds and converted to a Duration.
        val subscriptions = subscriptionPurchases.map { purchase ->
            purchase.products.map { productId ->
                ActiveSubscription(productId, purchase.purchaseTime.milliseconds, purchase.purchaseToken)
            }
        }.flatten()
        return PurchaseResult(PurchasedProducts(inAppProductIds, subscriptions))
    }

    /**
     * Takes no lock. Finds the purchase whose token equals transactionId among purchases of the
     * type's product type. Missing or non-PURCHASED purchases both give ItemNotOwned.
     */
    suspend fun confirmPurchaseInternal(transactionId: String, type: PurchaseType): PurchaseResult {
        val method = "confirmPurchaseInternal"
        val operation = "accept"
        writeLog(host.logger(), "GoogleBilling", method, "transactionId=$transactionId type=${type.value}")
        val (billingResult, purchases) = host.billingClient().queryPurchases(toProductType(type))
        checkResponse(billingResult, method, operation, "$method, $transactionId, query purchases")
            ?.let { return it }
        val purchase = purchases.firstOrNull { it.purchaseToken == transactionId }
            ?: return handleError(ItemNotOwned, method, operation)
        if (purchase.purchaseState != Purchase.PurchaseState.PURCHASED) {
            return handleError(ItemNotOwned, method, operation)
        }
        // Consumables are consumed even if already acknowledged. Every other type is acknowledged
        // once; a second attempt returns ItemAlreadyOwned without calling the billing client.
        val confirmResult = when (type) {
            PurchaseType.Consumable -> host.billingClient().consume(transactionId)
            else -> {
                if (purchase.isAcknowledged) {
                    writeLog(
                        host.logger(),
                        "GoogleBilling",
                        method,
                        "The product has already been acknowledged ($transactionId)",
                    )
                    return handleError(ItemAlreadyOwned, method, operation)
                }
                host.billingClient().acknowledge(transactionId)
            }
        }
        checkResponse(confirmResult, method, operation, "$method, $transactionId, accept purchase")
            ?.let { return it }
        return PurchaseResult(true)
    }

    /**
     * Queries the same id list against each product type and merges the mapped results, so an id
     * unknown to one type simply yields nothing for it. An error response for any type discards
     * products already collected.
     */
    suspend fun fetchProducts(productIds: List<String>): PurchaseResult {
        val method = "fetchProducts"
        val operation = "fetch"
        return runLocked(method, operation) {
            val products = ArrayList<BillingProduct>()
            for (productType in ProductType.entries) {
                val (billingResult, productDetails) =
                    host.billingClient().queryProductDetails(productIds, productType)
                checkResponse(billingResult, method, operation, "$method, ${productType.value}, query products")
                    ?.let { return@runLocked it }
                productDetails?.mapNotNullTo(products) { mapProduct(it, null, productType) }
            }
            PurchaseResult(products)
        }
    }

    suspend fun queryPurchasedProducts(): PurchaseResult {
        val method = "queryPurchasedProducts"
        val operation = "fetch confirmed"
        return runLocked(method, operation) {
            queryPurchasedProductsInternal(method, operation)
        }
    }

    /**
     * Holds the mutex for the whole retry so it cannot interleave with purchases or confirmations.
     */
    suspend fun retryFailedConfirmations(reason: RetryReason): RetryResult {
        return mutex.withLock {
            withContext(host.dispatchers().main) {
                retryFailedConfirmationsInternal(reason)
            }
        }
    }

    /**
     * Takes no lock. Each stored confirmation is replayed as consume or acknowledge according to
     * its stored type.
     */
    suspend fun retryFailedConfirmationsInternal(reason: RetryReason): RetryResult {
        val method = "retryFailedConfirmationsInternal"
        val result: Result<RetryResult> = try {
            writeLog(host.logger(), "GoogleBilling", method, "reason=$reason")
            val confirmations = host.purchaseStore().getFailedConfirmations()
            if (confirmations.isEmpty()) {
                writeLog(host.logger(), "GoogleBilling", method, "nothing to accept")
                Result.success(NothingToRetry)
            } else {
                val stillFailed = ArrayList<DbFailedConfirmation>()
                for (confirmation in confirmations) {
                    val billingResult = if (confirmation.type == PurchaseType.Consumable) {
                        host.billingClient().consume(confirmation.purchaseToken)
                    } else {
                        host.billingClient().acknowledge(confirmation.purchaseToken)
                    }
                    val error = checkResponse(
                        billingResult,
                        method,
                        "accept",
                        "Reconfirmation failed [${confirmation.purchaseToken}]",
                    )?.error
                    // Only these three errors count as transient. Success (a null error) and every
                    // other failure both report the confirmation to the validator and leave it out
                    // of stillFailed.
                    if (error is NetworkError || error is ServiceDisconnected || error is ServiceUnavailable) {
                        // Transient failures are kept for the next retry.
                        stillFailed.add(confirmation)
                    } else {
                        host.purchaseValidator().reportConfirmation(confirmation.purchaseToken, confirmation.type)
                    }
                }
                // Only the transient failures are passed back to the store. An empty list here
                // leads to RetrySucceeded.
                host.purchaseStore().saveFailedConfirmations(stillFailed)
                Result.success(if (stillFailed.isEmpty()) RetrySucceeded else RetryFailed)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            Result.failure(e)
        }
        result.exceptionOrNull()?.let { writeLog(host.logger(), "GoogleBilling", method, it) }
        // Any exception other than cancellation is logged and yields RetryFailed, the same as a
        // run with transient failures.
        return result.getOrElse { RetryFailed }
    }

    suspend fun purchase(
        launcher: PurchaseLauncher,
        productId: String,
        options: PurchaseOptions,
        offerToken: String?,
        accountId: String?,
    ): PurchaseResult {
        val method = "purchase"
        val operation = "purchase"
        // Checks only the launch response: an OK launch yields PurchaseResult(true), and
        // checkResponse handles every other code.
        return runLocked(method, operation) {
            val billingResult = host.billingClient().launchPurchase(launcher, productId, options, offerToken, accountId)
            checkResponse(billingResult, method, operation, "$method, $productId, launch purchase")
                ?: PurchaseResult(true)
        }
    }

    suspend fun trackRevenue(product: BillingProduct, purchase: Purchase, validated: Validated) {
        val analytics: DbPurchaseAnalytics? = host.purchaseStore().getAnalytics(purchase.purchaseToken)
        // Revenue is only reported once the purchase itself has been tracked.
        if (analytics == null || !analytics.purchaseTracked) {
            return
        }
        // Together with the purchaseTracked check above, this ensures revenue is sent once per
        // token, and only after the purchase event.
        if (analytics.revenueTracked) {
            return
        }
        host.purchaseTracker().trackRevenue(
            product.price.amount,
            product.price.currency,
            purchase.purchaseToken,
            validated.transactionId,
            StoreType.Google,
        )
        host.purchaseStore().markRevenueTracked(purchase.purchaseToken)
    }

    suspend fun confirmPurchase(type: PurchaseType, transactionId: String): PurchaseResult {
        val method = "confirmPurchase"
        val operation = "accept"
        return runLocked(method, operation) {
            confirmPurchaseInternal(transactionId, type)
        }
    }

    /**
     * Lists purchases that are PURCHASED but not yet acknowledged across all product types.
     * Consumed purchases are not filtered separately.
     */
    suspend fun queryNonConfirmedPurchases(): PurchaseResult {
        val method = "queryNonConfirmedPurchases"
        val operation = "fetch non confirmed"
        return runLocked(method, operation) {
            val purchases = ArrayList<Purchase>()
            for (productType in ProductType.entries) {
                val (billingResult, purchasesList) = host.billingClient().queryPurchases(productType)
                checkResponse(billingResult, method, operation, "$method, ${productType.value}, query purchases")
                    ?.let { return@runLocked it }
                purchasesList.filterTo(purchases) { purchase ->
                    purchase.purchaseState == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged
                }
            }
            PurchaseResult(purchases)
        }
    }

    suspend fun restorePurchases(): PurchaseResult {
        val method = "restorePurchases"
        val operation = "restore"
        val result = runLocked(method, operation) {
            queryPurchasedProductsInternal(method, operation)
        }
        // Launched in the host scope after runLocked has released the mutex, because
        // trackPendingPurchases takes the mutex itself. The result is returned without waiting for
        // tracking.
        host.scope().launch { trackPendingPurchases() }
        return result
    }

    // Runs the block under the mutex; any failure except cancellation becomes a handled error.
    private suspend fun runLocked(
        method: String,
        operation: String,
        block: suspend CoroutineScope.() -> PurchaseResult,
    ): PurchaseResult {
        // Locks first and then switches to the main dispatcher, so the block runs on main while
        // holding the mutex.
        val result = try {
            Result.success(mutex.withLock { withContext(host.dispatchers().main, block) })
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            Result.failure(e)
        }
        // A thrown error is logged, then wrapped as BillingFailure carrying the method name and
        // exception message, and passed to handleError.
        return result.getOrElse { throwable ->
            writeLog(host.logger(), "GoogleBilling", method, throwable)
            handleError(BillingFailure("$method, exception: ${throwable.message}"), method, operation)
        }
    }

    // Maps a billing response code to an error result, or null when the call succeeded.
    private suspend fun checkResponse(
        billingResult: BillingResult,
        method: String,
        operation: String,
        description: String,
    ): PurchaseResult? = when (billingResult.responseCode) {
        // User cancellation is only logged and returned directly. Unlike the other error codes, it
        // does not go through handleError.
        BillingClient.BillingResponseCode.USER_CANCELED -> {
            val error = UserCanceled
            writeLog(host.logger(), "GoogleBilling", method, "error=$error operation=$operation")
            PurchaseResult(error)
        }
        BillingClient.BillingResponseCode.NETWORK_ERROR -> handleError(NetworkError, method, operation)
        // BILLING_UNAVAILABLE and SERVICE_UNAVAILABLE both map to ServiceUnavailable, which
        // retryFailedConfirmationsInternal treats as transient.
        BillingClient.BillingResponseCode.BILLING_UNAVAILABLE -> handleError(ServiceUnavailable, method, operation)
        BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE -> handleError(ServiceUnavailable, method, operation)
        BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> handleError(ItemAlreadyOwned, method, operation)
        BillingClient.BillingResponseCode.ITEM_NOT_OWNED -> handleError(ItemNotOwned, method, operation)
        BillingClient.BillingResponseCode.SERVICE_DISCONNECTED -> handleError(ServiceDisconnected, method, operation)
        // OK returns null, which lets callers continue past their `?.let { return it }` checks.
        BillingClient.BillingResponseCode.OK -> null
        else -> handleError(toBillingFailure(billingResult, description), method, operation)
    }
}
