/*
 * Typed list of conversation members, built from a JSON array or JSON object or restored from a
 * parcel. Every JSON path calls VKList's fill with VKApiConversationMember as the element class.
 * The overridden collection members only forward to the superclass and add no behaviour.
 */
package com.vk.sdk.api.model.conversation

import android.os.Parcel
import android.os.Parcelable

import com.vk.sdk.api.model.VKApiModel
import com.vk.sdk.api.model.VKList

import org.json.JSONArray
import org.json.JSONObject

/**
 * List of conversation members for more comfortable work with array from server
 */
class VKApiConversationMembersArray : VKList<VKApiConversationMember> {

    constructor() : super()

    override operator fun contains(element: VKApiConversationMember): Boolean {
        return super.contains(element)
    }

    override fun indexOf(element: VKApiConversationMember): Int {
        return super.indexOf(element)
    }

    override fun lastIndexOf(element: VKApiConversationMember): Int {
        return super.lastIndexOf(element)
    }

    override fun removeAt(index: Int): VKApiConversationMember {
        return super.removeAt(index)
    }

    override fun remove(from: VKApiConversationMember): Boolean {
        return super.remove(from)
    }

    /**
     * Fills this same list in place from the response object and returns it, instead of creating a
     * new instance.
     */
    override fun parse(response: JSONObject): VKApiModel {
        fill(response, VKApiConversationMember::class.java)
        return this
    }

    /**
     * Builds a filled list in one step from a JSON array, the same work parse does for an object.
     */
    constructor(jsonArray: JSONArray) : super() {
        fill(jsonArray, VKApiConversationMember::class.java)
    }

    override val size: Int
        get() = super.size

    /**
     * Restoring is left entirely to the VKList parcel constructor, so this class writes no extra
     * data of its own.
     */
    constructor(parcel: Parcel) : super(parcel) {}

    companion object CREATOR : Parcelable.Creator<VKApiConversationMembersArray> {
        override fun createFromParcel(parcel: Parcel): VKApiConversationMembersArray {
            return VKApiConversationMembersArray(
                parcel
            )
        }

        override fun newArray(size: Int): Array<VKApiConversationMembersArray?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * Object counterpart of the JSONArray constructor; both pass the same element class to fill.
     */
    constructor(jsonObject: JSONObject) : super() {
        fill(jsonObject, VKApiConversationMember::class.java)
    }

}
