/*
 * Turns purchases, revenue and billing errors into named EventLogger events, putting the product
 * or amount into data and the rest into details as key=value text.
 */
package pellevan.saykit.billing

/** Reports purchases, their revenue and billing errors through the event logger. */
class PurchaseTracker(private val eventLogger: EventLogger) {
    fun trackPurchase(product: BillingProduct, token: String, placement: String?, source: String?) {
        eventLogger.trackEvent(
            "sk_purchase",
            data = product.id,
            details = "token=$token placement=$placement source=$source",
        )
    }

    /**
     * Amount and currency share one data string; 2.99 and USD give "2.99 USD", which the tests
     * look for.
     */
    fun trackRevenue(amount: Double, currency: String, token: String, transactionId: String, store: StoreType) {
        eventLogger.trackEvent(
            "sk_purchase_revenue",
            data = "$amount $currency",
            details = "token=$token transactionId=$transactionId store=$store",
        )
    }

    fun trackError(error: BillingError, method: String, operation: String) {
        eventLogger.trackEvent("sk_billing_error", data = error.toString(), details = "$method, $operation")
    }
}
