package com.vk.sdk.api.methods

import com.vk.sdk.api.VKParameters
import com.vk.sdk.api.VKRequest

class VKApiStats : VKApiBase() {

    /**
     * Expression bodies infer their return types, so trackEvents returns whatever prepareRequest
     * declares.
     */
    override fun getMethodsGroup() = "stats"

    /**
     * Tracks the given events.
     *
     * @param params method parameters (key and value pairs)
     * @return prepared [VKRequest]
     */
    fun trackEvents(params: VKParameters) =
            prepareRequest("trackEvents", params)

}
