/*
 * Models a messaging conversation: the peer, read markers, unread count, flags, push, write and
 * chat settings, and the last message. parse accepts either a bare conversation object or one
 * wrapped under "conversation" beside "last_message". The Parcel constructor and writeToParcel
 * keep one fixed field order, with booleans stored as single bytes of 1 or 0. Getters such as
 * dialogId, title and isChat read through the nested peer and chat settings and fall back to 0,
 * "", null or false when those parts are absent.
 */
package com.vk.sdk.api.model.conversation

import android.os.Parcel
import android.os.Parcelable
import com.vk.sdk.api.model.Identifiable
import com.vk.sdk.api.model.VKApiMessage
import com.vk.sdk.api.model.VKApiModel
import org.json.JSONObject

class VKApiConversation : VKApiModel, Identifiable {
    var peer: VKApiConversationPeer? = null
    /**
     * The primitive fields default to 0 or false, and parse reads them with opt*, so they stay at
     * those values when their key is absent from the JSON.
     */
    var in_read = 0
    var out_read = 0
    var unread_count = 0
    var important = false
    var unanswered = false
    var push_settings: VKApiConversationPushSettings? = null
    var can_write: VKApiConversationCanWrite? = null
    var chat_settings: VKApiConversationChatSettings? = null
    var last_message: VKApiMessage? = null
    var starred = false

    constructor()

    constructor(parcel: Parcel) {
        peer = parcel.readParcelable(VKApiConversationPeer::class.java.classLoader)
        in_read = parcel.readInt()
        out_read = parcel.readInt()
        unread_count = parcel.readInt()
        important = parcel.readByte()
            .toInt() == 1
        unanswered = parcel.readByte()
            .toInt() == 1
        push_settings = parcel.readParcelable(VKApiConversationPushSettings::class.java.classLoader)
        can_write = parcel.readParcelable(VKApiConversationPushSettings::class.java.classLoader)
        chat_settings = parcel.readParcelable(VKApiConversationChatSettings::class.java.classLoader)
        last_message = parcel.readParcelable(VKApiMessage::class.java.classLoader)
        starred = parcel.readByte()
            .toInt() == 1
    }

    /**
     * The order here must match the Parcel constructor exactly; a new field has to be added at the
     * same position in both places.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeParcelable(peer, flags)
        parcel.writeInt(in_read)
        parcel.writeInt(out_read)
        parcel.writeInt(unread_count)
        parcel.writeByte(if (important) 1.toByte() else 0.toByte())
        parcel.writeByte(if (unanswered) 1.toByte() else 0.toByte())
        parcel.writeParcelable(push_settings, flags)
        parcel.writeParcelable(can_write, flags)
        parcel.writeParcelable(chat_settings, flags)
        parcel.writeParcelable(last_message, flags)
        parcel.writeByte(if (starred) 1.toByte() else 0.toByte())
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun parse(from: JSONObject): VKApiConversation {
        fields = from

        // The conversation may be wrapped in a "conversation" object next to "last_message"
        val mainObj: JSONObject = from.optJSONObject("conversation") ?: from

        // Nested objects are parsed only when their key exists, so a repeated parse over JSON that
        // lacks them keeps the earlier values.
        if (mainObj.has("peer")) {
            peer = VKApiConversationPeer.CREATOR.parse(mainObj.optJSONObject("peer"))
        }

        in_read = mainObj.optInt("in_read")
        out_read = mainObj.optInt("out_read")
        unread_count = mainObj.optInt("unread_count")
        important = mainObj.optBoolean("important")
        unanswered = mainObj.optBoolean("unanswered")

        if (mainObj.has("push_settings")) {
            push_settings = VKApiConversationPushSettings().parse(mainObj.optJSONObject("push_settings"))
        }

        if (mainObj.has("can_write")) {
            can_write = VKApiConversationCanWrite.CREATOR.parse(mainObj.optJSONObject("can_write"))
        }

        if (mainObj.has("chat_settings")) {
            chat_settings = VKApiConversationChatSettings.CREATOR.parse(mainObj.optJSONObject("chat_settings"))
        }

        // last_message is taken from the outer object, which covers both layouts because mainObj
        // is the same object as from when nothing is wrapped.
        last_message = VKApiMessage().parse(from.optJSONObject("last_message"))

        return this
    }

    /**
     * Both getId and dialogId return the peer's peer_id, or 0 when no peer has been set.
     */
    override fun getId(): Int = peer?.peer_id ?: 0

    val dialogId: Int
        get() = peer?.peer_id ?: 0

    val date: Long
        get() = last_message?.date ?: 0

    val title: String
        get() = chat_settings?.title ?: ""

    val photo: String?
        get() = chat_settings?.photo?.photo_100

    val membersCount: Int
        get() = chat_settings?.members_count ?: 0

    val pinnedMessage: VKApiMessage?
        get() = chat_settings?.pinned_message

    /**
     * Does nothing when chat_settings is null.
     */
    fun clearPinnedMessage() {
        chat_settings?.pinned_message = null
    }

    /**
     * True only when a peer is present and its type is exactly "chat"; a null peer or a null type
     * gives false.
     */
    val isChat: Boolean
        get() = peer?.type?.equals("chat") ?: false

    companion object CREATOR : Parcelable.Creator<VKApiConversation> {
        override fun createFromParcel(parcel: Parcel): VKApiConversation {
            return VKApiConversation(parcel)
        }

        override fun newArray(size: Int): Array<VKApiConversation?> {
            return arrayOfNulls(size)
        }
    }
}
