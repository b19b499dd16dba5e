/*
 * Hosts a two-step photo picker: an albums list is shown first, and choosing an album replaces it
 * with that album's photos on the back stack. Both fragments receive the same forStories flag from
 * the launching intent. The back key and the toolbar navigation both pop the photos step first and
 * leave the albums step only when nothing is left to pop. After recreation, fragments are found
 * again by tag, and getPickerFragment exposes the photos step only while it is shown.
 */
package com.welvevik.vkfree.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;

import com.welvevik.reader.R;

import fragments.AlbumsFragment;
import fragments.PhotosFragment;
import fragments.PickerFragment;

import model.GalleryAlbum;

public class GalleryPickerActivity extends BaseActivity {

    private AlbumsFragment albumsFragment;
    private PhotosFragment photosFragment;

    /**
     * Adding to the back stack lets the back handlers return to the albums list instead of closing
     * the activity.
     */
    public void showPhotos(GalleryAlbum album, ImageView v) {
        photosFragment = PhotosFragment.newInstance(album.id,
                getIntent().getBooleanExtra("com.welvevik.vkfree.ui.extra.forStories", false));

        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment, photosFragment, "com.welvevik.vkfree.ui.TAG_FRAGMENT_PHOTOS")
                .addToBackStack("com.welvevik.vkfree.ui.TAG_FRAGMENT_PHOTOS")
                .commit();
    }

    @Override
    public void onBackPressed() {
        FragmentManager fm = getSupportFragmentManager();
        // popBackStackImmediate returns true only if the photos step was popped, which is when the
        // photos reference must be cleared.
        if (fm.popBackStackImmediate()) {
            photosFragment = null;
            return;
        }

        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setBackgroundDrawableResource(ThemeUtils.resolveAttrResourceId(this, R.attr.themeBackground));

        setContentView(R.layout.activity_toolbar);

        addToolbarTitleOptions(true, getString(R.string.label_select_photo));
        Toolbar toolbar = getToolbar();
        if(toolbar != null) {
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FragmentManager fm = getSupportFragmentManager();
                    if (fm.popBackStackImmediate()) {
                        photosFragment = null;
                        return;
                    }
                    // Unlike onBackPressed, the toolbar arrow finishes directly when there is no
                    // photos step to pop.
                    finish();
                }
            });
        }

        // The fragment manager restores fragments after recreation, so new ones are created only
        // on the first launch.
        if (savedInstanceState == null) {
            albumsFragment = AlbumsFragment.newInstance(
                    getIntent().getBooleanExtra("com.welvevik.vkfree.ui.extra.forStories", false));

            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment, albumsFragment, "com.welvevik.vkfree.ui.TAG_FRAGMENT_GALLERY_ALBUMS")
                    .commit();
        } else {
            albumsFragment = (AlbumsFragment) getSupportFragmentManager().findFragmentByTag("com.welvevik.vkfree.ui.TAG_FRAGMENT_GALLERY_ALBUMS");
            photosFragment = (PhotosFragment) getSupportFragmentManager().findFragmentByTag("com.welvevik.vkfree.ui.TAG_FRAGMENT_PHOTOS");
        }
    }

    /**
     * Returns null while only the albums list is shown.
     */
    protected PickerFragment getPickerFragment() {
        return photosFragment;
    }
}
