package com.vk.sdk.api.methods

import com.vk.sdk.api.VKParameters
import com.vk.sdk.api.VKRequest
import com.vk.sdk.api.model.VKApiCommentsExtended
import com.vk.sdk.api.model.VKMarketAlbumArray
import com.vk.sdk.api.model.VKMarketArray

/**
 * Service class to access market API methods
 */
class VKApiMarket : VKApiBase() {

    /**
     * Method names below are relative to this group, so "get" here is the market group's "get".
     */
    override fun getMethodsGroup(): String {
        return "market"
    }

    /**
     * Adds a comment to a product of market.
     *
     * @param params method parameters (key and value pairs)
     * @return prepared [VKRequest]
     */
    fun createComment(params: VKParameters): VKRequest {
        // Only createComment passes no response class; the three readers below each name their
        // model type.
        return prepareRequest("createComment", params)
    }

    /**
     * Returns market.
     *
     * @param params method parameters (key and value pairs)
     * @return prepared [VKRequest]
     * @see VKMarketArray
     */
    fun get(params: VKParameters): VKRequest {
        return prepareRequest("get", params, VKMarketArray::class.java)
    }

    /**
     * Returns a list of market albums.
     *
     * @param params method parameters (key and value pairs)
     * @return prepared [VKRequest]
     * @see VKMarketAlbumArray
     */
    fun getAlbums(params: VKParameters): VKRequest {
        return prepareRequest("getAlbums", params, VKMarketAlbumArray::class.java)
    }

    /**
     * Returns a list of comments on a product of market.
     *
     * @param params method parameters (key and value pairs)
     * @return prepared [VKRequest]
     * @see VKApiCommentsExtended
     */
    fun getComments(params: VKParameters): VKRequest {
        // Comments use the extended model VKApiCommentsExtended, not a plain list type.
        return prepareRequest("getComments", params, VKApiCommentsExtended::class.java)
    }
}
