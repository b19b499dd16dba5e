/*
 * Hosts a PlaceListFragment in cities or countries mode and feeds it the text from the toolbar's
 * search field. An extra.TYPE of 1 selects cities, and any other value or none selects countries;
 * the country id extra, 0 when absent, goes to the fragment either way. On a first launch the
 * fragment is added under TAG_FRAGMENT_PLACES, and after recreation it is found again by that tag,
 * so the search listener talks to the restored fragment.
 */
package com.welvevik.vkfree.ui;

import android.os.Bundle;
import android.view.Menu;

import androidx.appcompat.widget.SearchView;

import com.welvevik.reader.R;

import app.ui.fragment.BaseFragment;
import app.ui.fragment.PlaceListFragment;
import util.SearchViewHelper;

/**
 * The country picker (extra.TYPE 2) and the city picker (extra.TYPE 1, of extra.COUNTRY_ID): the places
 * whose names start with what is typed in the toolbar's search field; the one tapped goes back to the
 * screen that asked.
 */
public class SelectPlaceActivity extends BaseActivity {

    private static final String TAG_FRAGMENT_PLACES = "com.welvevik.vkfree.ui.TAG_FRAGMENT_PLACES";

    private PlaceListFragment placesFragment;

    @Override
    protected BaseFragment createContentHandler() {
        return placesFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawableResource(ThemeUtils.resolveAttrResourceId(this, R.attr.themeBackground));
        setContentView(R.layout.activity_toolbar_search);
        // The default of 2 means a missing extra opens the country picker; for example, TYPE 1
        // with COUNTRY_ID 3 builds the fragment with (true, 3).
        boolean cities = getIntent().getIntExtra("extra.TYPE", 2) == 1;
        addToolbarTitleOptions(true, getString(cities ? R.string.label_select_city : R.string.label_select_country));

        if (savedInstanceState == null) {
            placesFragment = PlaceListFragment.newInstance(cities, getIntent().getIntExtra("extra.COUNTRY_ID", 0));
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment, placesFragment, TAG_FRAGMENT_PLACES).commit();
        } else {
            placesFragment = (PlaceListFragment) getSupportFragmentManager().findFragmentByTag(TAG_FRAGMENT_PLACES);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.search, menu);
        SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        SearchViewHelper.setup(searchView);
        // Typing and submitting run the same search, so the list follows each keystroke; returning
        // true marks the text as handled, so the SearchView takes no default action on submit.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String text) {
                placesFragment.search(text);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String text) {
                placesFragment.search(text);
                return true;
            }
        });
        return true;
    }
}
