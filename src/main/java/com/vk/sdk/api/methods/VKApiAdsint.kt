package com.vk.sdk.api.methods

import com.vk.sdk.api.VKParameters
import com.vk.sdk.api.VKRequest

/**
 * Service class to access adsint API methods
 */
class VKApiAdsint : VKApiBase() {

    /**
     * Every request in this class uses the "adsint" group; each method below passes only its own
     * name.
     */
    override fun getMethodsGroup(): String {
        return "adsint"
    }

    /**
     * Hides particular ad
     *
     * @param params method parameters (key and value pairs)
     * @return prepared [VKRequest]
     */
    fun hideAd(params: VKParameters): VKRequest {
        // No response class is passed here, unlike the apps and market methods, which pass a model
        // class.
        return prepareRequest("hideAd", params)
    }

    /**
     * Registers ad events
     *
     * @param params method parameters (key and value pairs)
     * @return prepared [VKRequest]
     */
    fun registerAdEvents(params: VKParameters): VKRequest {
        return prepareRequest("registerAdEvents", params)
    }

    /**
     * Reports ad
     *
     * @param params method parameters (key and value pairs)
     * @return prepared [VKRequest]
     */
    fun reportAd(params: VKParameters): VKRequest {
        return prepareRequest("reportAd", params)
    }
}
