/*
 * Hosts the album photo editing fragment in one of two modes, chosen by whether the intent carries
 * a list of file paths. With paths, the screen is titled for uploading photos, shows a close icon
 * and reports RESULT_OK when closed. Without paths, it shows the album's title and a back icon.
 * Both extras are read in onCreate but handed to the fragment only on first creation; after
 * recreation the fragment is found by tag.
 */
package com.welvevik.vkfree.ui;

import android.os.Bundle;

import com.welvevik.reader.R;
import com.vk.sdk.api.model.VKApiPhotoAlbum;

import java.util.ArrayList;

import app.ui.fragment.BaseFragment;
import fragment.EditAlbumPhotosFragment;

public class EditAlbumPhotosActivity extends BaseActivity {

    private EditAlbumPhotosFragment fragment;

    private VKApiPhotoAlbum album;
    private ArrayList<String> paths;

    @Override
    protected int getNavigationIconRes() {
        return paths != null ? R.drawable.ic_bar_close_svg : R.drawable.ic_bar_back_svg;
    }

    @Override
    protected BaseFragment createContentHandler() {
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setBackgroundDrawableResource(ThemeUtils.resolveAttrResourceId(this, R.attr.themeBackground));

        setContentView(R.layout.activity_toolbar);

        album = getIntent().getParcelableExtra("extra.EXTRA_ALBUM");

        // A non-null paths list selects upload mode, which the navigation icon, the toolbar title
        // and onBeforeClose all test.
        paths = getIntent().getStringArrayListExtra("extra.EXTRA_PATHS");
        addToolbarTitleOptions(true, paths != null ?
                getString(R.string.label_album_upload_photos) : album.title);

        if (savedInstanceState == null) {
            fragment = EditAlbumPhotosFragment.newInstance(album, paths);

            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fragment, fragment, "com.welvevik.vkfree.ui.TAG_FRAGMENT_EDIT_ALBUM")
                    .commit();
        } else {
            fragment = (EditAlbumPhotosFragment) getSupportFragmentManager()
                    .findFragmentByTag("com.welvevik.vkfree.ui.TAG_FRAGMENT_EDIT_ALBUM");
        }
    }

    @Override
    protected void onBeforeClose() {
        if (paths != null) {
            // Only upload mode reports RESULT_OK to the caller when the screen closes.
            setResult(RESULT_OK);
        }
    }
}
