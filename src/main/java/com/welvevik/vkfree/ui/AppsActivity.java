/*
 * Shows the apps catalog screen. On create it moves a sort panel below the status bar, fills a
 * genre spinner and a sort spinner from resource arrays, and attaches a catalog fragment that also
 * becomes the activity's presenter. When either spinner changes selection, the fragment's
 * onPlaybackStopped is called. The fragment can read the current choices through
 * getSelectedGenreId and getSelectedSortKey, which map spinner positions onto the two local lookup
 * tables. The fragment is created once and found again by its tag after recreation.
 */
package com.welvevik.vkfree.ui;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import androidx.fragment.app.FragmentTransaction;

import app.ui.fragment.BaseFragment;
import app.ui.fragment.CatalogFragment;

import com.welvevik.reader.R;
import com.welvevik.vkfree.TheApp;

import util.DisplayUtils;

/**
 * Hosts the apps catalog fragment together with the genre and sort spinners.
 */
public class AppsActivity extends BaseDrawerActivity {

    /**
     * Genre ids indexed by the genre spinner position, so their order and length must match the
     * apps_genres array; for example position 0 maps to 0 and position 3 maps to 12.
     */
    private static final int[] genreIds =
            {0, 10, 11, 12, 14, 15, 16, 17, 18, 19, 21};

    /**
     * Sort keys indexed by the sort spinner position, so they must line up entry for entry with
     * the apps_sort array.
     */
    private static final String[] sortKeys =
            {"popular_today", "visitors", "create_date", "growth_rate", "popular_week"};

    private CatalogFragment appsFragment;

    private Spinner genreSpinner;

    private Spinner sortSpinner;

    @Override
    protected int getSelectedNavItem() {
        return 14;
    }

    @Override
    protected int getProgressOffset() {
        return 0;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_main_search;
    }

    @Override
    protected BaseFragment createContentHandler() {
        return null;
    }

    /**
     * If the back stack holds any fragment, the top one is popped and backStackPopped is flagged.
     * With an empty stack, or if the check throws, the inherited back handling runs instead.
     */
    @Override
    public void onBackPressed() {
        try {
            if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                getSupportFragmentManager().popBackStack();
                backStackPopped = true;
                return;
            }
        } catch (Exception ex) {
        }
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setBackgroundDrawableResource(ThemeUtils.resolveAttrResourceId(this, R.attr.themeBackground));

        if (shouldApplyTheme()) {
            themeManager.setStatusBarColor(getColorPrimaryDark());
        }

        addToolbarTitleOptions(false, getString(R.string.navdrawer_item_apps));

        final View sortPanel = findViewById(R.id.sort_panel);
        // The panel's top margin is the status bar height plus an extra dimension, so it sits
        // below the status bar; for example a 63 px status bar plus 24 px extra gives an 87 px
        // margin.
        final int extraTop = TheApp.getContext().getResources().getDimensionPixelSize(R.dimen.video_comments_extra_top);
        final int top = DisplayUtils.getStatusBarHeight(this) + extraTop;
        final RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) sortPanel.getLayoutParams();
        lp.setMargins(0, top, 0, 0);

        genreSpinner = (Spinner) findViewById(R.id.spinner_genre);
        sortSpinner = (Spinner) findViewById(R.id.spinner_sort);

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.apps_genres, R.layout.spinner_simple_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        genreSpinner.setAdapter(adapter);

        adapter = ArrayAdapter.createFromResource(this,
                R.array.apps_sort, R.layout.spinner_simple_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sortSpinner.setAdapter(adapter);

        // appsFragment is only assigned further down in onCreate, so both listeners check it for
        // null before calling it.
        genreSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                if (appsFragment != null) {
                    appsFragment.onPlaybackStopped();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                // ignore
            }
        });
        sortSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                if (appsFragment != null) {
                    appsFragment.onPlaybackStopped();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                // ignore
            }
        });

        fab.setVisibility(View.GONE);

        // On a fresh start the catalog fragment is created and placed in the container. After
        // recreation the fragment manager has already restored it, so it is looked up by the same
        // tag rather than added a second time.
        if (savedInstanceState == null) {
            appsFragment = CatalogFragment.newInstance();
            final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            //noinspection ConstantConditions
            ft.replace(R.id.fragment, appsFragment, "com.welvevik.vkfree.ui.TAG_FRAGMENT_APPS").commit();
        } else {
            appsFragment = (CatalogFragment) getSupportFragmentManager().findFragmentByTag("com.welvevik.vkfree.ui.TAG_FRAGMENT_APPS");
        }
        presenter = appsFragment;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The search action is consumed here with no further handling, so it never reaches the
        // base class.
        if (item.getItemId() == R.id.action_search) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean hasDrawer() {
        return false;
    }

    /**
     * Reads the genre id at the current spinner position; for example position 2 yields 11.
     */
    public int getSelectedGenreId() {
        return genreIds[genreSpinner.getSelectedItemPosition()];
    }

    /**
     * Reads the sort key at the current spinner position; for example position 0 yields
     * "popular_today".
     */
    public String getSelectedSortKey() {
        return sortKeys[sortSpinner.getSelectedItemPosition()];
    }

}
