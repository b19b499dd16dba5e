package com.vk.sdk.api.model.conversation

import android.os.Parcel
import android.os.Parcelable

import com.vk.sdk.api.model.Identifiable
import com.vk.sdk.api.model.VKApiModel

import org.json.JSONObject

/**
 * @property member_id - ID of the conversation member (user or community)
 * @property invited_by - ID of the user who invited the member to the conversation
 * @property join_date - Date when the member joined the conversation (in Unixtime format)
 * @property is_admin - Information whether the member is the administrator
 * @property can_kick - Information whether the member can be kicked from the conversation
 * @property is_owner - Information whether the member is the creator
 */
class VKApiConversationMember() : VKApiModel(), Identifiable {

    var member_id = 0
    var invited_by = 0
    var join_date = 0
    var is_admin = false
    var can_kick = false
    var is_owner = false

    /**
     * Keeps the raw object in fields. Absent keys leave the ids and join_date at 0 and the flags
     * false.
     */
    override fun parse(from: JSONObject): VKApiModel {
        fields = from
        member_id = from.optInt("member_id")
        invited_by = from.optInt("invited_by")
        join_date = from.optInt("join_date")
        is_admin = from.optBoolean("is_admin")
        can_kick = from.optBoolean("can_kick")
        is_owner = from.optBoolean("is_owner")
        return this
    }

    /**
     * Writes three ints, then three flag bytes, in the order the Parcel constructor reads them
     * back.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(member_id)
        dest.writeInt(invited_by)
        dest.writeInt(join_date)
        // Flags are stored as 1 or 0. On reading, any byte other than 1 counts as false.
        dest.writeByte(if (is_admin) 1 else 0)
        dest.writeByte(if (can_kick) 1 else 0)
        dest.writeByte(if (is_owner) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The Identifiable id is member_id.
     */
    override fun getId(): Int {
        return member_id
    }

    companion object CREATOR : Parcelable.Creator<VKApiConversationMember> {
        override fun createFromParcel(parcel: Parcel): VKApiConversationMember {
            return VKApiConversationMember(parcel)
        }

        override fun newArray(size: Int): Array<VKApiConversationMember?> {
            return arrayOfNulls(size)
        }
    }


    /**
     * Must read in the same order writeToParcel writes.
     */
    constructor(parcel: Parcel) : this() {
        member_id = parcel.readInt()
        invited_by = parcel.readInt()
        join_date = parcel.readInt()
        is_admin = parcel.readByte() == 1.toByte()
        can_kick = parcel.readByte() == 1.toByte()
        is_owner = parcel.readByte() == 1.toByte()
    }

}
