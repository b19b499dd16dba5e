// Stand-in for com.viewpagerindicator.TabPageIndicator (the app's modified ViewPagerIndicator,
// served only as an apklib here); only the members the app calls.
package com.viewpagerindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * A scrollable row of tabs, one per page of a ViewPager, titled with the adapter's page titles.
 * Tapping a tab shows its page; the current page's tab is drawn in the selected typeface with a
 * line under it and is scrolled into view. Page changes are passed on to the listener set with
 * setOnPageChangeListener.
 */
public class TabPageIndicator extends HorizontalScrollView implements ViewPager.OnPageChangeListener {

    private final LinearLayout tabLayout;
    private final Paint indicatorPaint = new Paint();
    private final int indicatorHeight;
    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener listener;
    private Typeface typeface = Typeface.DEFAULT;
    private Typeface typefaceSelected = Typeface.DEFAULT_BOLD;
    private int selectedIndex;

    public TabPageIndicator(Context context) {
        this(context, null);
    }

    public TabPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        setFillViewport(true);
        setWillNotDraw(false);
        tabLayout = new LinearLayout(context);
        tabLayout.setOrientation(LinearLayout.HORIZONTAL);
        addView(tabLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        float density = getResources().getDisplayMetrics().density;
        indicatorHeight = Math.round(2 * density);
        indicatorPaint.setColor(0xFFFFFFFF);
    }

    /** The typeface of the tabs that are not selected. */
    public void setTypeface(Typeface typeface) {
        this.typeface = typeface;
        updateTabStyles();
    }

    /** The typeface of the current page's tab. */
    public void setTypefaceSelected(Typeface typeface) {
        this.typefaceSelected = typeface;
        updateTabStyles();
    }

    /** Follows this pager: builds one tab per page and tracks its current page. */
    public void setViewPager(ViewPager pager) {
        if (viewPager == pager) {
            return;
        }
        if (viewPager != null) {
            viewPager.removeOnPageChangeListener(this);
        }
        if (pager.getAdapter() == null) {
            throw new IllegalStateException("ViewPager does not have adapter instance.");
        }
        viewPager = pager;
        pager.addOnPageChangeListener(this);
        notifyDataSetChanged();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.listener = listener;
    }

    /** Rebuilds the tabs from the pager's adapter (after its pages or titles changed). */
    public void notifyDataSetChanged() {
        tabLayout.removeAllViews();
        if (viewPager == null) {
            return;
        }
        PagerAdapter adapter = viewPager.getAdapter();
        int count = adapter != null ? adapter.getCount() : 0;
        for (int i = 0; i < count; i++) {
            CharSequence title = adapter.getPageTitle(i);
            addTab(i, title != null ? title : "");
        }
        selectedIndex = Math.min(viewPager.getCurrentItem(), Math.max(0, count - 1));
        updateTabStyles();
        requestLayout();
    }

    private void addTab(final int index, CharSequence title) {
        // Tabs get a fixed look here (white, 14sp, all caps, 16dp side padding) and no icon; the
        // library's TabPageIndicator styles its tabs from the theme's tab style attribute and adds
        // icons when the adapter is an IconPagerAdapter.
        TextView tab = new TextView(getContext());
        tab.setText(title);
        tab.setGravity(Gravity.CENTER);
        tab.setSingleLine(true);
        tab.setAllCaps(true);
        tab.setTextColor(0xFFFFFFFF);
        tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        int padding = Math.round(16 * getResources().getDisplayMetrics().density);
        tab.setPadding(padding, 0, padding, 0);
        tab.setFocusable(true);
        tab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the tab that is already selected only sets the same item again; the
                // library's indicator calls its OnTabReselectedListener in that case.
                if (viewPager != null) {
                    viewPager.setCurrentItem(index);
                }
            }
        });
        tabLayout.addView(tab, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT, 1));
    }

    private void updateTabStyles() {
        for (int i = 0; i < tabLayout.getChildCount(); i++) {
            TextView tab = (TextView) tabLayout.getChildAt(i);
            boolean selected = i == selectedIndex;
            tab.setSelected(selected);
            tab.setTypeface(selected ? typefaceSelected : typeface);
            tab.setAlpha(selected ? 1f : 0.7f);
        }
        invalidate();
    }

    private void scrollToTab(int index) {
        final View tab = tabLayout.getChildAt(index);
        if (tab == null) {
            return;
        }
        post(new Runnable() {
            @Override
            public void run() {
                smoothScrollTo(tab.getLeft() - (getWidth() - tab.getWidth()) / 2, 0);
            }
        });
    }

    /**
     * A fixed white 2dp line under the selected tab is drawn here; the library's TabPageIndicator
     * draws no line itself and leaves the selected look to each tab's styled background.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        View tab = tabLayout.getChildAt(selectedIndex);
        if (tab != null) {
            canvas.drawRect(tab.getLeft(), getHeight() - indicatorHeight, tab.getRight(), getHeight(), indicatorPaint);
        }
    }

    /** Retitles one tab (its page's title changed). */
    public void setTabTitle(int position, String title) {
        View tab = tabLayout.getChildAt(position);
        if (tab instanceof TextView) {
            ((TextView) tab).setText(title);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (listener != null) {
            listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        selectedIndex = position;
        updateTabStyles();
        scrollToTab(position);
        if (listener != null) {
            listener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (listener != null) {
            listener.onPageScrollStateChanged(state);
        }
    }
}
