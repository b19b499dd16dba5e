/*
 * Opens a CreateEditAlbumFragment for the album passed in the intent, or for a new album when none
 * is passed. The title picks the new or edit label by whether the album extra is null, and the
 * navigation button shows a close icon.
 */
package com.welvevik.vkfree.ui;

import android.os.Bundle;

import com.welvevik.reader.R;
import com.vk.sdk.api.model.VKApiPhotoAlbum;

import app.ui.fragment.BaseFragment;
import app.ui.fragment.CreateEditAlbumFragment;

public class CreateEditAlbumActivity extends BaseActivity {

    private VKApiPhotoAlbum album;
    private int groupId;
    private CreateEditAlbumFragment albumFragment;

    @Override
    protected BaseFragment createContentHandler() {
        return this.albumFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setBackgroundDrawableResource(ThemeUtils.resolveAttrResourceId(this,
                R.attr.themeBackground));
        setContentView(R.layout.activity_toolbar);

        album = getIntent().getParcelableExtra("extra.EXTRA_ALBUM");
        // A missing group id reads as -1, and that value is passed to the fragment unchanged.
        groupId = getIntent().getIntExtra("extra.EXTRA_GROUP_ID", -1);

        addToolbarTitleOptions(true, getString(album == null ? R.string.label_new_album : R.string.label_edit_album));

    // After recreation the fragment manager brings the fragment back, so only the reference is
    // looked up by its tag.
    if (savedInstanceState == null) {
        albumFragment = CreateEditAlbumFragment.newInstance(this.album, this.groupId);
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment, this.albumFragment, "com.welvevik.vkfree.ui.TAG_CREATE_ALBUM").commit();
    } else {
        this.albumFragment = (CreateEditAlbumFragment) getSupportFragmentManager().findFragmentByTag("com.welvevik.vkfree.ui.TAG_CREATE_ALBUM");
    }
    }

    /**
     * Replaces the base class's navigation icon with a close icon.
     */
    @Override
    protected int getNavigationIconRes() {
        return R.drawable.ic_bar_close_svg;
    }

}
