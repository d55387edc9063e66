/*
 * Groups the Play client, the validator, the dispatchers and the scope with a purchase store,
 * tracker and logger that are built per host, all reached through getters. Anything recorded in
 * the store lasts as long as its host.
 */
package pellevan.saykit.billing

import android.util.Log
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope

/** The parts that [BillingCoordinator] works with; [validationEnabled] turns receipt validation on. */
class BillingHost(
    private val billingClient: PlayBillingClient,
    private val purchaseValidator: PurchaseValidator,
    eventLogger: EventLogger,
    private val dispatchers: BillingDispatchers,
    private val scope: CoroutineScope,
    val validationEnabled: Boolean,
) {
    /**
     * Built here rather than passed in, so two hosts never share purchase records; tests reach it
     * through purchaseStore().
     */
    private val purchaseStore = PurchaseStore()
    private val purchaseTracker = PurchaseTracker(eventLogger)
    private val logger = BillingLogger()

    fun billingClient() = billingClient

    fun purchaseStore() = purchaseStore

    fun purchaseTracker() = purchaseTracker

    fun purchaseValidator() = purchaseValidator

    fun logger() = logger

    fun dispatchers() = dispatchers

    fun scope() = scope
}

class BillingDispatchers(val main: CoroutineDispatcher)

/** Writes the billing log to the Android log. */
class BillingLogger {
    fun log(tag: String, message: String, throwable: Throwable? = null) {
        Log.d(tag, message, throwable)
    }
}
