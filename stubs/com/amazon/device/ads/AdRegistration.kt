// Stand-in for the Amazon APS SDK, an ad service that cannot be had here. It records what it is told.
package com.amazon.device.ads

import android.content.Context

enum class DTBAdNetwork {
    MAX,
}

enum class MRAIDPolicy {
    CUSTOM,
}

object AdRegistration {
    var appId: String? = null
        private set
    var mraidPolicy: MRAIDPolicy? = null
        private set
    var mraidVersions: List<String> = emptyList()
        private set

    @JvmStatic
    fun getInstance(appId: String, context: Context): AdRegistration {
        this.appId = appId
        return this
    }

    @JvmStatic
    fun setMRAIDPolicy(policy: MRAIDPolicy) {
        mraidPolicy = policy
    }

    @JvmStatic
    fun setMRAIDSupportedVersions(versions: Array<String>) {
        mraidVersions = versions.toList()
    }
}
