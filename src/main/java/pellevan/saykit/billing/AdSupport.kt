package pellevan.saykit.billing

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxError
import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinSdkConfiguration
import kotlin.coroutines.resume
import kotlin.time.Duration
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.suspendCancellableCoroutine

/** Both lists joined; a null side adds nothing, and two nulls stay null. */
fun List<String>?.plus(other: List<String>?): List<String>? =
    if (this == null || other == null) this ?: other else listOf(this, other).flatten()

fun List<String>?.plus(other: String?): List<String>? = plus(other?.let { listOf(it) })

suspend fun <T : Any> StateFlow<T?>.awaitNotNull(): T = filterNotNull().first()

class SdkInitCallback(
    private val continuation: CancellableContinuation<AppLovinSdkConfiguration>,
) : AppLovinSdk.SdkInitializationListener {
    override fun onSdkInitialized(configuration: AppLovinSdkConfiguration) {
        if (continuation.isActive) continuation.resume(configuration)
    }
}

/** Starts a load with a listener and suspends until it reports: the loaded ad, or null on failure. */
suspend fun awaitLoad(start: (MaxAdListener) -> Unit): MaxAd? = suspendCancellableCoroutine { start(AdLoadCallback(it)) }

/** Resumes with the loaded ad, or with null when the load failed. */
class AdLoadCallback(private val continuation: CancellableContinuation<MaxAd?>) : MaxAdListener {
    override fun onAdLoaded(ad: MaxAd) {
        if (continuation.isActive) continuation.resume(ad)
    }

    override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
        if (continuation.isActive) continuation.resume(null)
    }
}

/** One network of a waterfall as the waterfall event sends it; latency in milliseconds. */
data class WaterfallNetwork(
    val name: String,
    val id: String?,
    val adUnitId: String?,
    val latency: Long,
    val error: Int?,
    val message: String?,
)

data class AdWaterfallNetwork(
    val network_name: String,
    val network_id: String?,
    val ad_unit_id: String?,
    val latency: Duration,
    val error: Int?,
    val message: String?,
)

data class AdWaterfall(val name: String, val latency: Duration, val networks: List<AdWaterfallNetwork>)

/** One attempt to load an ad, and the waterfall that the SDK ran for it. */
data class AdAttempt(val adUnitId: String, val format: String, val waterfall: AdWaterfall?) {
    fun build(): Map<String, Any?> = mapOf(
        "ad_unit_id" to adUnitId,
        "format" to format,
        "waterfall" to waterfall?.name,
    )
}
