/*
 * Records whether writing to a conversation is allowed, plus an integer reason. In a Parcel it is
 * stored as one byte of 1 or 0 followed by an int, and it is read back in that order.
 */
package com.vk.sdk.api.model.conversation

import android.os.Parcel
import android.os.Parcelable
import org.json.JSONObject

class VKApiConversationCanWrite(
        val allowed: Boolean = true,
        val reason: Int = 0
) : Parcelable {

    constructor(parcel: Parcel) : this(parcel.readByte().toInt() == 1, parcel.readInt())

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeByte(if (allowed) 1.toByte() else 0.toByte())
        parcel.writeInt(reason)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<VKApiConversationCanWrite> {

        @JvmStatic
        fun parse(from: JSONObject): VKApiConversationCanWrite {
            return VKApiConversationCanWrite(
                allowed = from.optBoolean("allowed"),
                reason = from.optInt("reason")
            )
        }

        override fun createFromParcel(parcel: Parcel): VKApiConversationCanWrite {
            return VKApiConversationCanWrite(parcel)
        }

        override fun newArray(size: Int): Array<VKApiConversationCanWrite?> {
            return arrayOfNulls(size)
        }
    }
}
