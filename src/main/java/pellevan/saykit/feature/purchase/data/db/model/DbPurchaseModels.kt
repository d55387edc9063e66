/*
 * Holds the records that PurchaseStore keeps: a failed confirmation with its purchase type,
 * per-token tracking flags that start false, and a purchase request whose token may be null.
 */
package pellevan.saykit.feature.purchase.data.db.model

import pellevan.saykit.billing.PurchaseType
import pellevan.saykit.billing.StoreType

data class DbFailedConfirmation(val purchaseToken: String, val type: PurchaseType)

data class DbPurchaseAnalytics(
    val purchaseToken: String,
    val purchaseTracked: Boolean = false,
    val revenueTracked: Boolean = false,
)

data class DbPurchaseRequest(
    val productId: String,
    val purchaseToken: String?,
    val store: StoreType,
    val placement: String?,
    val source: String?,
)
