package pellevan.saykit.billing

import android.content.Context
import com.android.billingclient.api.BillingClient
import com.google.gson.Gson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.robolectric.shadows.ShadowLog

// The Play stand-in's catalogue: two in-app products and a subscription with a free first week.
val catalogue = listOf(
    """{"productId":"coins","type":"inapp","title":"Coins","name":"Coins","description":"",
        "oneTimePurchaseOfferDetails":{"priceAmountMicros":990000,"priceCurrencyCode":"USD","formattedPrice":"0.99"}}""",
    """{"productId":"no_ads","type":"inapp","title":"No ads","name":"No ads","description":"",
        "oneTimePurchaseOfferDetails":{"priceAmountMicros":2990000,"priceCurrencyCode":"USD","formattedPrice":"2.99"}}""",
    """{"productId":"vip","type":"subs","title":"VIP","name":"VIP","description":"",
        "subscriptionOfferDetails":[{"offerIdToken":"vip-monthly","basePlanId":"monthly","offerTags":[],
        "pricingPhases":[
        {"priceAmountMicros":0,"priceCurrencyCode":"USD","formattedPrice":"0","billingPeriod":"P1W","recurrenceMode":2,"billingCycleCount":1},
        {"priceAmountMicros":4990000,"priceCurrencyCode":"USD","formattedPrice":"4.99","billingPeriod":"P1M","recurrenceMode":1}]}]}""",
)

// The coordinator as the game joins it: main work and the host scope run where they are called.
fun billingHost(play: BillingClient, validator: PurchaseValidator, validationEnabled: Boolean) =
    BillingHost(
        PlayBillingClient(play),
        validator,
        EventLogger(),
        BillingDispatchers(Dispatchers.Unconfined),
        CoroutineScope(Dispatchers.Unconfined),
        validationEnabled,
    )

internal fun maxMediator(context: Context, remoteConfigJson: String): MaxMediator {
    val gson = Gson()
    return MaxMediator(
        MaxMediatorHost(
            AdStore(),
            AdStore(),
            AdStore(),
            context,
            CoroutineScope(Dispatchers.Unconfined),
            EventLogger(),
            RemoteConfig(remoteConfigJson, gson),
            UserInfo("metrica-user-1"),
            UserTracker(),
            Serializers(gson),
            CrashReporter(),
            BidManager(context),
            CountryCode(),
        ),
    )
}

// The events of one name that the event logger has written so far.
fun events(name: String) =
    ShadowLog.getLogsForTag("EventLogger").map { it.msg }.filter { it.startsWith("$name ") }
