/*
 * MediaView subclass that lets one extra listener observe clicks. Both click entry points call the
 * optional tracking listener with this view first and then hand over to MediaView, returning its
 * result unchanged; the shorter constructors forward to the three-argument one, passing null
 * attributes and a zero default style where not given.
 */
package com.welvevik.vkfree.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.facebook.ads.MediaView;

public final class TrackableMediaView extends MediaView {
    /**
     * Null means no tracking; it can be set or replaced at any time through the setter.
     */
    private View.OnClickListener trackClickListener;

    public final View.OnClickListener getTrackClickListener() {
        return this.trackClickListener;
    }

    public final void setTrackClickListener(View.OnClickListener trackClickListener) {
        this.trackClickListener = trackClickListener;
    }

    // the tracking listener is notified before the regular click handling
    @Override
    public boolean callOnClick() {
        View.OnClickListener clickListener = this.trackClickListener;
        if (clickListener != null) {
            clickListener.onClick((View)this);
        }

        return super.callOnClick();
    }

    @Override
    public boolean performClick() {
        View.OnClickListener clickListener = this.trackClickListener;
        if (clickListener != null) {
            clickListener.onClick((View)this);
        }

        return super.performClick();
    }

    public TrackableMediaView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public TrackableMediaView(Context context, AttributeSet attrs) {
        // Zero means no default style attribute is applied.
        this(context, attrs, 0);
    }

    public TrackableMediaView(Context context) {
        this(context, null, 0);
    }
}
