/*
 * Holds six permission flags for a conversation, each defaulting to true in the constructor, built
 * from JSON by parse or from a Parcel. Each flag is one byte of 1 or 0, written and read in the
 * same fixed order.
 */
package com.vk.sdk.api.model.conversation

import android.os.Parcel
import android.os.Parcelable
import org.json.JSONObject

class VKApiConversationAcl(
        val can_invite: Boolean = true,
        val can_change_info: Boolean = true,
        val can_change_pin: Boolean = true,
        val can_promote_users: Boolean = true,
        val can_see_invite_link: Boolean = true,
        val can_change_invite_link: Boolean = true
) : Parcelable {

    /**
     * The argument order must match writeToParcel, since the bytes carry no names.
     */
    constructor(parcel: Parcel) : this(
        parcel.readByte().toInt() == 1,
        parcel.readByte().toInt() == 1,
        parcel.readByte().toInt() == 1,
        parcel.readByte().toInt() == 1,
        parcel.readByte().toInt() == 1,
        parcel.readByte().toInt() == 1
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeByte(if (can_invite) 1.toByte() else 0.toByte())
        parcel.writeByte(if (can_change_info) 1.toByte() else 0.toByte())
        parcel.writeByte(if (can_change_pin) 1.toByte() else 0.toByte())
        parcel.writeByte(if (can_promote_users) 1.toByte() else 0.toByte())
        parcel.writeByte(if (can_see_invite_link) 1.toByte() else 0.toByte())
        parcel.writeByte(if (can_change_invite_link) 1.toByte() else 0.toByte())
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<VKApiConversationAcl> {

        @JvmStatic
        fun parse(json: JSONObject?): VKApiConversationAcl? {
            json ?: return null
            return VKApiConversationAcl(
                json.optBoolean("can_invite"),
                json.optBoolean("can_change_info"),
                json.optBoolean("can_change_pin"),
                json.optBoolean("can_promote_users"),
                json.optBoolean("can_see_invite_link"),
                json.optBoolean("can_change_invite_link")
            )
        }

        override fun createFromParcel(parcel: Parcel): VKApiConversationAcl {
            return VKApiConversationAcl(parcel)
        }

        override fun newArray(size: Int): Array<VKApiConversationAcl?> {
            return arrayOfNulls(size)
        }
    }
}
