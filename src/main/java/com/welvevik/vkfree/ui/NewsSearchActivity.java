package com.welvevik.vkfree.ui;

import android.os.Bundle;
import android.view.Menu;

import androidx.appcompat.widget.SearchView;

import com.welvevik.reader.R;

import app.ui.fragment.BaseFragment;
import app.ui.fragment.FriendsSearchFragment;
import app.ui.fragment.NewsFragment;

/**
 * News search, opened from the main screen's search icon or a tapped hashtag (extra.QUERY): the
 * posts newsfeed.search finds, listed as the feed lists them. A query submitted in the toolbar's
 * search field searches the posts again; while the field has focus the base's people search lies
 * over them and gets the query too.
 */
public class NewsSearchActivity extends SearchActivity {

    private static final String TAG_FRAGMENT_NEWS = "com.welvevik.vkfree.ui.TAG_FRAGMENT_NEWS";

    private NewsFragment newsFragment;

    @Override
    protected BaseFragment createContentHandler() {
        return newsFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawableResource(ThemeUtils.resolveAttrResourceId(this, R.attr.themeBackground));
        setContentView(R.layout.activity_toolbar_search);
        addToolbarTitleOptions(true, getString(R.string.label_search));

        query = getIntent().getStringExtra("extra.QUERY");
        if (savedInstanceState == null) {
            newsFragment = NewsFragment.newSearchInstance(query);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment, newsFragment, TAG_FRAGMENT_NEWS).commit();
        } else {
            newsFragment = (NewsFragment) getSupportFragmentManager().findFragmentByTag(TAG_FRAGMENT_NEWS);
        }
    }

    @Override
    protected FriendsSearchFragment createSearchFragment() {
        return FriendsSearchFragment.newInstanceWithSex(null, null, true, 0, null, null, null, -1, null, null, null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String text) {
                newsFragment.search(text);
                FriendsSearchFragment people = getSearchFragment(NewsSearchActivity.this);
                if (people != null) {
                    people.setSearchQuery(text);
                }
                return false;
            }

            @Override
            public boolean onQueryTextChange(String text) {
                return false;
            }
        });
        return true;
    }
}
