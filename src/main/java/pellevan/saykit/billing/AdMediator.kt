package pellevan.saykit.billing

import android.content.Context
import com.amazon.device.ads.DTBAdNetwork
import com.google.gson.Gson
import kotlinx.coroutines.CoroutineScope

interface AdMediator

interface AdMediatorDependencies {
    val bannerStore: AdStore<BannerRequest>
    val interstitialStore: AdStore<InterstitialRequest>
    val rewardedStore: AdStore<RewardedRequest>
    val context: Context
    val scope: CoroutineScope
    val eventLogger: EventLogger
    val remoteConfig: RemoteConfig
    val userInfo: UserInfo
    val userTracker: UserTracker
    val serializers: Serializers
    val crashReporter: CrashReporter
    val bidManager: BidManager
    val countryCode: CountryCode
}

class MaxMediatorHost(
    override val bannerStore: AdStore<BannerRequest>,
    override val interstitialStore: AdStore<InterstitialRequest>,
    override val rewardedStore: AdStore<RewardedRequest>,
    override val context: Context,
    override val scope: CoroutineScope,
    override val eventLogger: EventLogger,
    override val remoteConfig: RemoteConfig,
    override val userInfo: UserInfo,
    override val userTracker: UserTracker,
    override val serializers: Serializers,
    override val crashReporter: CrashReporter,
    override val bidManager: BidManager,
    override val countryCode: CountryCode,
) : AdMediatorDependencies

class UserInfo(val metricaId: String?)

/** The user tracking part; the mediator only hands it on. */
class UserTracker

class Serializers(val gson: Gson)

/** The country code that the ad SDK reports once it is initialised. */
class CountryCode {
    var ref: String? = null
}

/** Amazon APS bidding: the ad network that mediates its bids, and the context it registers with. */
class BidManager(val context: Context) {
    var coreMediation: DTBAdNetwork? = null
        private set

    fun setCoreMediation(network: DTBAdNetwork) {
        coreMediation = network
    }
}
