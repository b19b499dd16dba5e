package adapter;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayDeque;

/**
 * A pager adapter of plain views: each page's view comes from
 * {@link #instantiateItem(int, View, ViewGroup)}, which gets a page view taken down earlier to
 * reuse, or null. Pages are made anew when the data changes.
 */
public abstract class PagerViewAdapter extends PagerAdapter {

    private final ArrayDeque<View> recycled = new ArrayDeque<>();

    /** The view of the page at position: view (when not null) is to be reused. */
    public abstract View instantiateItem(int position, View view, ViewGroup container);

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View page = instantiateItem(position, recycled.poll(), container);
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
        recycled.add((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
}
