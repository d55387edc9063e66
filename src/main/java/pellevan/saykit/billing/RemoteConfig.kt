/*
 * Parses the remote settings JSON with Gson into data classes whose snake_case field names must
 * match the JSON keys exactly. Flags that are not set read as off through orDefault.
 */
package pellevan.saykit.billing

import com.google.gson.Gson

/** Remote settings, parsed from their JSON text; a field that the JSON lacks is null. */
class RemoteConfig(json: String, gson: Gson) {
    /**
     * Every class here gives all of its parameters defaults, so Kotlin gives it a no-arg
     * constructor; Gson starts from those defaults and overwrites only the keys present in the
     * JSON.
     */
    val data: RemoteConfigData = gson.fromJson(json, RemoteConfigData::class.java)
}

/**
 * Missing ads_settings or runtime objects fall back to empty settings, so nested fields can be
 * read without checking their parents.
 */
data class RemoteConfigData(
    val ads_settings: AdsSettings = AdsSettings(),
    val runtime: RuntimeSettings = RuntimeSettings(),
)

data class AdsSettings(
    val maxsdk_enabled: Boolean? = null,
    val maxsdk_key: String? = null,
    val maxsdk_native_id: String? = null,
    val maxsdk_native_ids: List<String>? = null,
    val maxsdk_banner_id: String? = null,
    val maxsdk_banner_ids: List<String>? = null,
    val maxsdk_interstitial_id: String? = null,
    val maxsdk_interstitial_ids: List<String>? = null,
    val interstitial_loaders: List<AdLoaderSettings?>? = null,
    val maxsdk_interstitial_post_id: String? = null,
    val maxsdk_interstitial_pre_id: String? = null,
    val interstitial_lite_id: String? = null,
    val maxsdk_rewarded_id: String? = null,
    val maxsdk_rewarded_ids: List<String>? = null,
    val rewarded_loaders: List<AdLoaderSettings?>? = null,
    val maxsdk_rewarded_post_id: String? = null,
    val maxsdk_rewarded_pre_id: String? = null,
    val disabled_networks: String? = null,
    val amazon_aps_enabled: Boolean? = null,
    val amazon_aps_app_id: String? = null,
    val amazon_aps_banner_leader_slot_id: String? = null,
    val amazon_aps_banner_slot_id: String? = null,
    val amazon_aps_inter_slot_id: String? = null,
    val amazon_aps_rewarded_slot_id: String? = null,
)

/**
 * One entry of interstitial_loaders or rewarded_loaders; those lists may hold null entries.
 */
data class AdLoaderSettings(val maxsdk_ad_unit_id: String? = null)

data class RuntimeSettings(
    val disable_selective_init: Boolean? = null,
    val disable_ad_unit_cache: List<String>? = null,
    val disable_max_cache: Int? = null,
    val max_disable_adapter_key: String = "disable_adapters",
    val debug_mediation: Boolean? = null,
)

/** An absent flag is off. */
val Boolean?.orDefault: Boolean get() = this ?: false
