/*
 * Hosts one `EmoticonGridFragment` page per sticker product in a `ViewPager` with an image tab
 * strip. `onCreate` reads the product list from `AppSettings`. While the list is null, the pager
 * has zero pages and a loading view is shown. When `showResult` gets a result whose tag matches
 * `tagName`, the list is read again, the adapter is notified and the tab strip is bound. Each page
 * receives the listener set through `setListener` when it is created.
 */
package emoticon.picker;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.welvevik.reader.R;
import com.welvevik.vkfree.ui.view.PagerSlidingTabStrip;
import com.vk.sdk.api.model.VKStickerProductsArray;

import api.ApiRequests;
import app.ui.fragment.BaseFragment;
import settings.AppSettings;
import sticker.callback.EmoticonSelectionListener;
import util.DisplayUtils;

public final class EmoticonSmilesFragment extends BaseFragment {

    private ViewPager viewPager;
    private View loadingView;
    private String tagName;

    private VKStickerProductsArray stickers;

    private EmoticonSelectionListener listener;
    private PagerSlidingTabStrip tabStrip;
    private CategoryPagerAdapter adapter;
    private Context context;

    public EmoticonSmilesFragment() {
    }

    public static EmoticonSmilesFragment newInstance() {
        return new EmoticonSmilesFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // May be null, which the rest of the class treats as still loading.
        stickers = AppSettings.getStickerProducts();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_emoticon_smiles, container, false);
    }

    public void setListener(EmoticonSelectionListener listener) {
        this.listener = listener;
    }

    @SuppressLint("WrongConstant")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        viewPager = view.findViewById(R.id.emoji_category_view_pager);
        adapter = new CategoryPagerAdapter(getChildFragmentManager());
        loadingView = view.findViewById(R.id.loading);

        viewPager.setAdapter(adapter);
        tabStrip = view.findViewById(R.id.tabs);
        // The tab strip is bound only when products exist; otherwise `showResult` binds it later.
        if(stickers != null) {
            tabStrip.setViewPager(viewPager);

            loadingView.setVisibility(View.GONE);
        } else {
            loadingView.setVisibility(View.VISIBLE);
        }

        // `showResult` compares incoming tags against this value to recognise the sticker-products
        // result.
        tagName = ApiRequests.getTagName(commandReceiver);
    }

    @Override
    public void showResult(String tag, Object result) {
        // `TextUtils.equals` tolerates a null tag; every other tag goes to the base class.
        if (TextUtils.equals(tag, tagName)) {
            loadingView.setVisibility(View.GONE);

            // The list is only read once; if it was already present, the result just hides the
            // loading view.
            if (stickers == null) {
                stickers = AppSettings.getStickerProducts();
                adapter.notifyDataSetChanged();
                tabStrip.setViewPager(viewPager);
            }
        } else {
            super.showResult(tag, result);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        this.context = context;
    }

    /**
     * Inner class that reads the outer `stickers` and `listener` fields at call time, so it sees
     * the list loaded in `showResult`.
     */
    private class CategoryPagerAdapter extends FragmentStatePagerAdapter
            implements PagerSlidingTabStrip.ImageTabProvider {


        CategoryPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // The state adapter can destroy and recreate page fragments while paging, and each new
            // page takes the product id and the listener at that moment.
            return EmoticonGridFragment.createWithProduct(stickers.get(position).id, listener);
        }

        @Override
        public int getCount() {
            // Zero pages while the product list is null.
            return stickers == null ? 0 : stickers.count;
        }

        @Override
        public String getPageImageUrl(int position) {
            // Use the 120 preview when DisplayUtils.getDensityLevel(1) is at least 2, otherwise the 60
            // one.
            return stickers.get(position).getLargestPreviewBelow(DisplayUtils.getDensityLevel(1) >= 2 ? 120 : 60);
        }

        @Override
        public int getItemPosition(Object object) {
            // While the list is null, every existing page is reported as `POSITION_NONE` and
            // removed on `notifyDataSetChanged`; otherwise the default keeps pages in place.
            return stickers == null ? POSITION_NONE : super.getItemPosition(object);
        }
    }
}
