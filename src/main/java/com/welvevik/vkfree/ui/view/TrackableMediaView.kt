/*
 * MediaView subclass that reports each click to an extra listener before the normal click handling
 * runs.
 */
package com.welvevik.vkfree.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.View

import com.facebook.ads.MediaView

class TrackableMediaView(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : MediaView(context, attrs, defStyleAttr) {

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    /**
     * Stays null until set; a null listener makes the overrides below behave like the parent.
     */
    var trackClickListener: View.OnClickListener? = null

    /**
     * The listener runs before the parent handles the click, and the parent's result is returned
     * unchanged.
     */
    override fun callOnClick(): Boolean {
        trackClickListener?.onClick(this)

        return super.callOnClick()
    }

    /**
     * Covers the performClick path too, so touch-driven clicks also reach the listener.
     */
    override fun performClick(): Boolean {
        trackClickListener?.onClick(this)

        return super.performClick()
    }
}
