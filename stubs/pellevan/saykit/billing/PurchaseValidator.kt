// Stand-in for the purchase validation server, which cannot be had here. It checks the receipt that
// it is given, as the server would: the receipt must name the product and the purchase token, carry
// a signature and an order id, which becomes the transaction id. It records reported confirmations.
package pellevan.saykit.billing

import com.android.billingclient.api.Purchase
import org.json.JSONException

class PurchaseValidator {
    val confirmations = ArrayList<Pair<String, PurchaseType>>()

    fun validate(
        amount: Double,
        currency: String,
        productId: String,
        token: String,
        signature: String,
        originalJson: String,
    ): ValidationResult {
        val receipt = try {
            Purchase(originalJson, signature)
        } catch (e: JSONException) {
            return Rejected
        }
        val orderId = receipt.orderId
        val valid = productId in receipt.products && receipt.purchaseToken == token && signature.isNotBlank()
        return if (valid && !orderId.isNullOrBlank()) Validated(orderId) else Rejected
    }

    fun reportConfirmation(token: String, type: PurchaseType) {
        confirmations.add(token to type)
    }
}
