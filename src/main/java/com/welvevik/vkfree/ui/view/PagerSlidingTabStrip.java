package com.welvevik.vkfree.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;

/** A row of tabs, one per page of a ViewPager, showing the adapter's page images; a tap shows its page. */
public class PagerSlidingTabStrip extends HorizontalScrollView {

    /** An adapter whose tabs show an image. */
    public interface ImageTabProvider {
        String getPageImageUrl(int position);
    }

    private final LinearLayout tabs;

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        tabs = new LinearLayout(context);
        addView(tabs);
    }

    /** Builds the tabs for the pager's pages as they are now. */
    public void setViewPager(final ViewPager pager) {
        tabs.removeAllViews();
        int size = Math.round(48 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            final int position = i;
            ImageView tab = new ImageView(getContext());
            tab.setOnClickListener(v -> pager.setCurrentItem(position));
            if (pager.getAdapter() instanceof ImageTabProvider) {
                Glide.with(tab).load(((ImageTabProvider) pager.getAdapter()).getPageImageUrl(i)).into(tab);
            }
            tabs.addView(tab, new LinearLayout.LayoutParams(size, size));
        }
    }
}
