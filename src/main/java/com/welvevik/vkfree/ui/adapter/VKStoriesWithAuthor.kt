/*
 * Bundles a list of VK stories with an optional author so the pair can travel between Android
 * components as one Parcelable object.
 */
package com.welvevik.vkfree.ui.adapter

import android.os.Parcel
import android.os.Parcelable

import com.vk.sdk.api.model.VKApiStory

class VKStoriesWithAuthor(stories: List<VKApiStory>, author: AuthorHolder?) : Parcelable {

    val stories: List<VKApiStory>
    val author: AuthorHolder?

    init {
        this.stories = stories
        this.author = author
    }

    /**
     * Stops at the first story whose seen flag compares equal to false, so an empty list counts as
     * all seen.
     */
    fun allSeen(): Boolean {
        for (story in stories) {
            if (story.seen == false) {
                return false
            }
        }

        return true
    }

    /**
     * Writes the list before the author; the parcel constructor below reads them back in this same
     * order.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeList(stories)
        dest.writeParcelable(author, flags)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Rebuilds the object by reading the list first and then the author, matching writeToParcel.
     */
    constructor(parcel: Parcel) : this(
        parcel.readArrayList(VKApiStory::class.java.classLoader) as List<VKApiStory>,
        parcel.readParcelable<AuthorHolder?>(AuthorHolder::class.java.classLoader)
    )

    companion object {
        @JvmField var CREATOR: Parcelable.Creator<VKStoriesWithAuthor> = object : Parcelable.Creator<VKStoriesWithAuthor> {
            override fun createFromParcel(parcel: Parcel) = VKStoriesWithAuthor(parcel)

            override fun newArray(size: Int): Array<VKStoriesWithAuthor?> = arrayOfNulls(size)
        }
    }
}
