/*
 * Queues ad requests in an unbounded channel that the mediator reads as a flow, and holds the ad
 * last reported as loaded so that readiness can be checked. Requests and the loaded ad are
 * independent, and onLoaded(null) makes the store not ready again.
 */
package pellevan.saykit.billing

import com.applovin.mediation.MaxAd
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow

/** Ad requests that callers put in, handed to the mediator, and the ad that was loaded for them. */
class AdStore<R> {
    /**
     * With UNLIMITED capacity, trySend on this channel, which nothing here closes, never fails for
     * want of room, so request neither suspends nor drops a request.
     */
    private val requests = Channel<R>(Channel.UNLIMITED)
    private var ad: MaxAd? = null

    fun request(request: R) {
        requests.trySend(request)
    }

    /**
     * receiveAsFlow hands each request to only one collector, so several collectors would split
     * the requests between them rather than each seeing all of them.
     */
    fun createRequest(): Flow<R> = requests.receiveAsFlow()

    fun onLoaded(ad: MaxAd?) {
        this.ad = ad
    }

    fun isReady(): Boolean = ad != null
}

class BannerRequest

data class InterstitialRequest(val interstitialId: String?, val origin: InterstitialOrigins)

data class RewardedRequest(val rewardedId: String?, val origin: RewardedOrigins)

sealed interface InterstitialOrigins {
    data object Cache : InterstitialOrigins

    data class Placement(val name: String) : InterstitialOrigins
}

sealed interface RewardedOrigins {
    data object Cache : RewardedOrigins

    data class Placement(val name: String) : RewardedOrigins
}
