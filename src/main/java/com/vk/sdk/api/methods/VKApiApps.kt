package com.vk.sdk.api.methods

import com.vk.sdk.api.VKParameters
import com.vk.sdk.api.VKRequest
import com.vk.sdk.api.model.VKApiGetCatalogResponse

/**
 * Service class to access any apps method
 */
class VKApiApps : VKApiBase() {

    /**
     * Returns the catalog of applications.
     *
     * @param params method parameters (key and value pairs)
     * @return prepared [VKRequest]
     */
    fun getCatalog(params: VKParameters): VKRequest {
        // The response is typed as VKApiGetCatalogResponse, and the method name is given relative
        // to the "apps" group.
        return prepareRequest("getCatalog", params, VKApiGetCatalogResponse::class.java)
    }

    override fun getMethodsGroup(): String {
        return "apps"
    }
}
