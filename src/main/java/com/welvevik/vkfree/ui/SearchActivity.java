/*
 * Adds a toolbar search action that shows a search fragment over the screen. Focusing the search
 * field creates the fragment through createSearchFragment, places it into fragment_search under a
 * fixed tag and pushes a back-stack entry with the same name. Submitting passes the query to that
 * fragment. Closing the field or pressing back pops it and clears the cached reference, and the
 * fragment is also found by tag, so one still held by the fragment manager is picked up while the
 * cache is null.
 */
package com.welvevik.vkfree.ui;

import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.SearchView;

import com.welvevik.reader.R;
import com.welvevik.vkfree.TheApp;
import com.welvevik.vkfree.ui.adapter.AuthorHolder;
import com.vk.sdk.api.model.VKApiMessage;
import com.vk.sdk.api.model.VKAttachments;
import com.vk.sdk.api.model.VKList;

import app.ui.fragment.BaseListFragment;
import app.ui.fragment.FriendsFragment;
import app.ui.fragment.FriendsSearchFragment;
import graphics.IconLoader;
import util.SearchViewHelper;

import java.util.ArrayList;

public abstract class SearchActivity extends BaseActivity {

    /**
     * Cache of the search fragment; it is reset to null whenever the search entry is popped.
     */
    protected FriendsSearchFragment searchFragment;
    protected FriendsFragment searchDelegate;

    protected SearchView searchView;

    protected boolean searchEnabled;
    protected String query;

    protected ArrayList<Uri> photoUris;
    protected Uri selectedUri;
    protected VKAttachments attachments;
    protected VKList<VKApiMessage> messages;
    protected ArrayList<AuthorHolder> authors;

    /**
     * Looks the fragment up by tag only while the cache is null, then caches the result, which may
     * still be null.
     */
    private FriendsSearchFragment findSearchFragment()
    {
        if (searchFragment == null) {
            searchFragment = (FriendsSearchFragment) getSupportFragmentManager().findFragmentByTag("com.welvevik.vkfree.ui.TAG_FRAGMENT_SEARCH");
        }
        return searchFragment;
    }

    @Override
    public void onBackPressed()
    {
        // When the top back-stack entry is the search fragment, it is popped, the cached fragment
        // dropped and the search view collapsed; otherwise default back handling runs.
        int count = getSupportFragmentManager().getBackStackEntryCount();
        if (count > 0
                && "com.welvevik.vkfree.ui.TAG_FRAGMENT_SEARCH".equals(getSupportFragmentManager().getBackStackEntryAt(count - 1).getName())
                && getSupportFragmentManager().popBackStackImmediate()) {
            // searchView exists here because the search entry can only have been pushed by its
            // focus listener, which onCreateOptionsMenu installed.
            searchFragment = null;
            searchView.onActionViewCollapsed();
        } else {
            super.onBackPressed();
        }
    }

    protected abstract FriendsSearchFragment createSearchFragment();

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.search, menu);

        MenuItem searchItem = menu.findItem(R.id.action_search);
        if (searchItem != null) {
            // Replaces the menu item's icon with one loaded through IconLoader.
            Drawable icon = IconLoader.getDrawable(TheApp.getInstance(), R.drawable.ic_bar_search_svg);
            searchItem.setIcon(icon);
        }

        /*- Начало поиска -*/
        searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        SearchViewHelper.setup(searchView);
        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View p_v, boolean p_has_focus) {
                if (p_has_focus) {
                    FriendsSearchFragment relres = getSearchFragment(SearchActivity.this);
                    // Only the first focus creates the fragment, so refocusing while it exists
                    // adds no second back-stack entry.
                    if (relres == null) {
                        searchFragment = createSearchFragment();
                        getSupportFragmentManager().beginTransaction()
                                .replace(R.id.fragment_search, searchFragment, "com.welvevik.vkfree.ui.TAG_FRAGMENT_SEARCH")
                                .addToBackStack("com.welvevik.vkfree.ui.TAG_FRAGMENT_SEARCH").commit();
                    }
                }
            }
        });

        searchView.setOnCloseListener(new SearchView.OnCloseListener() {

            @Override
            public boolean onClose() {
                // Pops whatever entry is on top, which is the search entry when it was the last
                // one added. Returning false keeps SearchView's own close handling.
                getSupportFragmentManager().popBackStackImmediate();
                searchFragment = null;
                return false;
            }
        });
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String p_query) {
                BaseListFragment relres = getSearchFragment(SearchActivity.this);
                // With no fragment the query is ignored. Returning false in both cases keeps
                // SearchView's default submit handling.
                if (relres == null) {
                    return false;
                }
                relres.setSearchQuery(p_query);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String p_newText) {
                // There is no live filtering: text changes are left to SearchView.
                return false;
            }
        });
        /*- Конец поиска -*/

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        // Consumes the search item tap and leaves expansion to the action view.
        if (id == R.id.action_search) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Static entry point used by the anonymous listeners to reach the cached lookup.
     */
    static FriendsSearchFragment getSearchFragment(SearchActivity activity)
    {
        return activity.findSearchFragment();
    }
}
