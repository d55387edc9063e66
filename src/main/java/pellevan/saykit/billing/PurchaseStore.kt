/*
 * Keeps per-token tracking flags, purchase requests and failed confirmations in memory only. The
 * request lookups return the newest match.
 */
package pellevan.saykit.billing

import pellevan.saykit.feature.purchase.data.db.model.DbFailedConfirmation
import pellevan.saykit.feature.purchase.data.db.model.DbPurchaseAnalytics
import pellevan.saykit.feature.purchase.data.db.model.DbPurchaseRequest

/** Keeps purchase analytics flags, purchase requests and failed confirmations in memory. */
class PurchaseStore {
    private val analytics = HashMap<String, DbPurchaseAnalytics>()
    private val requests = ArrayList<DbPurchaseRequest>()
    private var failedConfirmations: List<DbFailedConfirmation> = emptyList()

    fun getAnalytics(token: String): DbPurchaseAnalytics? = analytics[token]

    fun markPurchaseTracked(token: String) {
        // Copying the existing flags keeps a revenue flag that is already set; markRevenueTracked
        // keeps the purchase flag in the same way.
        analytics[token] = (analytics[token] ?: DbPurchaseAnalytics(token)).copy(purchaseTracked = true)
    }

    fun markRevenueTracked(token: String) {
        analytics[token] = (analytics[token] ?: DbPurchaseAnalytics(token)).copy(revenueTracked = true)
    }

    fun insertPurchaseRequest(request: DbPurchaseRequest) {
        requests.add(request)
    }

    /**
     * lastOrNull picks the newest request when a token was recorded twice; requests saved with a
     * null token never match here.
     */
    fun getRequest(token: String, store: StoreType): DbPurchaseRequest? =
        requests.lastOrNull { it.purchaseToken == token && it.store == store }

    fun getRequestByProductId(productId: String, store: StoreType): DbPurchaseRequest? =
        requests.lastOrNull { it.productId == productId && it.store == store }

    fun findFailedConfirmation(token: String): DbFailedConfirmation? =
        failedConfirmations.firstOrNull { it.purchaseToken == token }

    fun getFailedConfirmations(): List<DbFailedConfirmation> = failedConfirmations

    fun saveFailedConfirmations(confirmations: List<DbFailedConfirmation>) {
        // toList makes a copy, so later changes to a mutable list the caller passed in do not
        // reach the store.
        failedConfirmations = confirmations.toList()
    }
}
