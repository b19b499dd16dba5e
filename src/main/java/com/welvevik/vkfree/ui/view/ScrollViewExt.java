package com.welvevik.vkfree.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

import com.welvevik.vkfree.utils.ScrollListenerProvider;

/**
 * A ScrollView that reports every change of its scroll position to a listener, so a screen can
 * move its header along with the content.
 */
public class ScrollViewExt extends ScrollView {

    private ScrollListenerProvider listener;

    public ScrollViewExt(Context context) {
        super(context);
    }

    public ScrollViewExt(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollViewExt(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** The listener hears each scroll change; null stops the reports. */
    public void setListener(ScrollListenerProvider listener) {
        this.listener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (listener != null) {
            listener.onScrollChanged(l, t, oldl, oldt);
        }
    }
}
