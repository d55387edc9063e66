/*
 * Holds the value types passed between the billing host, the Play client and callers: product and
 * purchase type codes, prices, validation and retry outcomes, and the BillingError cases.
 */
package pellevan.saykit.billing

import android.app.Activity
import kotlin.time.Duration

/** The outcome of a billing call: its value, or a [BillingError]. */
data class PurchaseResult(val value: Any?) {
    /**
     * A result is an error exactly when its value is a BillingError; for example
     * PurchaseResult(true).error is null, while PurchaseResult(UserCanceled).error is
     * UserCanceled.
     */
    val error: BillingError? get() = value as? BillingError
}

/**
 * value is the product type string that PlayBillingClient passes to the Play Billing builders.
 */
enum class ProductType(val value: String) {
    InApp("inapp"),
    Subscription("subs"),
}

/**
 * toProductType maps only Subscription to ProductType.Subscription; both consumable and
 * non-consumable purchases are in-app products.
 */
enum class PurchaseType(val value: String) {
    Consumable("consumable"),
    NonConsumable("non_consumable"),
    Subscription("subscription"),
}

enum class StoreType {
    Google,
}

data class Price(val amount: Double, val currency: String)

data class BillingProduct(val id: String, val price: Price)

sealed interface ValidationResult

data class Validated(val transactionId: String) : ValidationResult

data object Rejected : ValidationResult

data class ActiveSubscription(val productId: String, val purchaseTime: Duration, val token: String)

data class PurchasedProducts(val inAppProductIds: List<String>, val subscriptions: List<ActiveSubscription>)

enum class RetryReason {
    AppStart,
    Reconnect,
}

sealed interface RetryResult

data object NothingToRetry : RetryResult

data object RetrySucceeded : RetryResult

data object RetryFailed : RetryResult

/** The activity that the purchase flow is launched from. */
class PurchaseLauncher(val activity: Activity)

data class PurchaseOptions(val productType: ProductType)

sealed interface BillingError

data object UserCanceled : BillingError

data object NetworkError : BillingError

data object ServiceUnavailable : BillingError

data object ItemAlreadyOwned : BillingError

data object ItemNotOwned : BillingError

data object ServiceDisconnected : BillingError

data class BillingFailure(val message: String) : BillingError
