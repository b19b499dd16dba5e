/*
 * A list of conversations filled from a JSON array or object by the inherited fill, with
 * VKApiConversation as the element class, and restored from a Parcel by the parent constructor.
 */
package com.vk.sdk.api.model.conversation

import android.os.Parcel
import android.os.Parcelable
import com.vk.sdk.api.model.VKApiModel
import com.vk.sdk.api.model.VKList
import org.json.JSONArray
import org.json.JSONObject

class VKApiConversationArray : VKList<VKApiConversation> {

    constructor()

    constructor(jsonArray: JSONArray) {
        fill(jsonArray, VKApiConversation::class.java)
    }

    constructor(jsonObject: JSONObject) {
        fill(jsonObject, VKApiConversation::class.java)
    }

    /**
     * Adds the parsed items through fill and returns this same list.
     */
    override fun parse(response: JSONObject): VKApiModel {
        fill(response, VKApiConversation::class.java)
        return this
    }

    constructor(parcel: Parcel) : super(parcel)

    companion object CREATOR : Parcelable.Creator<VKApiConversationArray> {
        override fun createFromParcel(parcel: Parcel): VKApiConversationArray {
            return VKApiConversationArray(parcel)
        }

        override fun newArray(size: Int): Array<VKApiConversationArray?> {
            return arrayOfNulls(size)
        }
    }
}
